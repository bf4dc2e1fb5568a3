/*
 * Bundles the core validation result of one XML signature with the signature validation report and
 * the baseline form result, which the superclass keeps; this class keeps only the core result.
 */
package iaik.server.modules.xmlverify;

import iaik.esi.sva.validation.ValidationReport;
import iaik.server.modules.AdESFormVerificationResultImplementation;
import iaik.server.modules.SignatureVerificationResultImplementation;

public class ExtendedXMLSignatureVerificationResultImplementation extends SignatureVerificationResultImplementation
		implements ExtendedXMLSignatureVerificationResult {

	protected XMLSignatureVerificationResult xmlSignatureVerificationResult_;

	public ExtendedXMLSignatureVerificationResultImplementation(
			XMLSignatureVerificationResult xmlSignatureVerificationResult, ValidationReport sigValReport,
			AdESFormVerificationResultImplementation formVerificationResult) {
		super(sigValReport, formVerificationResult);
		xmlSignatureVerificationResult_ = xmlSignatureVerificationResult;
	}

	/**
	 * Returns the core result exactly as given to the constructor, null if null was passed.
	 */
	public XMLSignatureVerificationResult getXMLSignatureVerificationResult() {
		return xmlSignatureVerificationResult_;
	}
}
