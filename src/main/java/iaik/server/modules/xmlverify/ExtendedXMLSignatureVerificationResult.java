package iaik.server.modules.xmlverify;

import iaik.esi.sva.validation.ValidationReport;
import iaik.server.modules.AdESFormVerificationResult;

/**
 * The result of one signature's XAdES verification: the core validation result, the report of
 * the signature validation and the result of the baseline level check.
 */
public interface ExtendedXMLSignatureVerificationResult {

	/**
	 * The core result stands apart from the two reports, which the other getters return.
	 */
	XMLSignatureVerificationResult getXMLSignatureVerificationResult();

	ValidationReport getExtendedValidationReport();

	AdESFormVerificationResult getAdESFormVerificationResult();
}
