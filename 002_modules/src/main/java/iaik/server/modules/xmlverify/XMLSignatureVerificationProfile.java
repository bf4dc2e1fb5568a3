package iaik.server.modules.xmlverify;

import iaik.pki.PKIProfile;

/**
 * What an XML signature is verified against: the XAdES baseline level ("B-B", "B-T", "B-LT" or
 * "B-LTA") and the PKI profile for the certificates.
 */
public class XMLSignatureVerificationProfile {

	protected PKIProfile certificateValidationProfile_;
	protected String targetLevel_;

	public XMLSignatureVerificationProfile(PKIProfile certificateValidationProfile, String targetLevel) {
		certificateValidationProfile_ = certificateValidationProfile;
		targetLevel_ = targetLevel;
	}

	public String getTargetLevel() {
		return targetLevel_;
	}

	public PKIProfile getCertificateValidationProfile() {
		return certificateValidationProfile_;
	}
}
