/*
 * Holds the PKI profile for signer certificate validation and the baseline level string, both
 * stored as given and not checked here; DefaultPDFSignatureVerificationProfile reuses it unchanged
 * by extending it.
 */
package iaik.server.modules.cmsverify;

import iaik.pki.PKIProfile;

public class DefaultCMSSignatureVerificationProfile implements CMSSignatureVerificationProfile {

	protected PKIProfile certificateValidationProfile_;
	protected String targetLevel_;

	public DefaultCMSSignatureVerificationProfile(PKIProfile certificateValidationProfile, String targetLevel) {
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
