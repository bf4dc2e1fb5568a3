package iaik.server.modules.cmsverify;

import iaik.pki.PKIProfile;

/**
 * What a CMS signature is verified against.
 */
public interface CMSSignatureVerificationProfile {

	/** the CAdES baseline level: "B-B", "B-T", "B-LT" or "B-LTA" */
	String getTargetLevel();

	/**
	 * The signer certificates are validated with this profile.
	 */
	PKIProfile getCertificateValidationProfile();
}
