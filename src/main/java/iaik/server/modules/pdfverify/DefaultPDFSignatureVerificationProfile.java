package iaik.server.modules.pdfverify;

import iaik.pki.PKIProfile;
import iaik.server.modules.cmsverify.DefaultCMSSignatureVerificationProfile;

/**
 * A PDF signature's CMS is verified against the same target level and PKI profile as a CMS
 * signature's.
 */
public class DefaultPDFSignatureVerificationProfile extends DefaultCMSSignatureVerificationProfile implements
		PDFSignatureVerificationProfile {

	/**
	 * Both values go to the CMS profile unchanged, and this class adds no state of its own.
	 */
	public DefaultPDFSignatureVerificationProfile(PKIProfile certificateValidationProfile, String targetLevel) {
		super(certificateValidationProfile, targetLevel);
	}
}
