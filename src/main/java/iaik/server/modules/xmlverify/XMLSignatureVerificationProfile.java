package iaik.server.modules.xmlverify;

import iaik.pki.PKIProfile;
import iaik.server.modules.cmsverify.DefaultCMSSignatureVerificationProfile;

/**
 * What an XML signature is verified against: the XAdES baseline level ("B-B", "B-T", "B-LT" or
 * "B-LTA") and the PKI profile for the certificates, kept as for a CMS signature.
 */
public class XMLSignatureVerificationProfile extends DefaultCMSSignatureVerificationProfile {

	/**
	 * Both arguments go to the CMS profile unchanged. The level string is not checked here.
	 */
	public XMLSignatureVerificationProfile(PKIProfile certificateValidationProfile, String targetLevel) {
		super(certificateValidationProfile, targetLevel);
	}
}
