package iaik.server.modules.pdfverify;

import iaik.pki.PKIProfile;

/**
 * What the signatures of a PDF are verified against.
 */
public interface PDFSignatureVerificationProfile {

	/** the PAdES baseline level: "B-B", "B-T", "B-LT" or "B-LTA" */
	String getTargetLevel();

	/**
	 * This profile is used for every chain check, both basic and extended.
	 */
	PKIProfile getCertificateValidationProfile();
}
