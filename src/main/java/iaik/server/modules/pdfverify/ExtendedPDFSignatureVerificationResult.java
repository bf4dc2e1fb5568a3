package iaik.server.modules.pdfverify;

import iaik.esi.sva.validation.ValidationReport;
import iaik.server.modules.AdESFormVerificationResult;
import iaik.server.modules.resultcodes.ResultCode;

/**
 * The result of one approval signature's PAdES verification: the basic result, the report of the
 * signature validation, the result of the baseline level check and, for a signature that was
 * skipped, its result code.
 */
public interface ExtendedPDFSignatureVerificationResult {

	/**
	 * The basic result, whose certificate result stays null unless it is set.
	 */
	PDFSignatureVerificationResult getPDFSignatureVerificationResult();

	/** null if the signature was skipped */
	ValidationReport getExtendedValidationReport();

	/** null if the signature was skipped */
	AdESFormVerificationResult getAdESFormVerificationResult();

	/** null unless the signature was skipped */
	ResultCode getExplicitResultCode();

	/**
	 * Set for a skipped signature, whose two reports above are then null.
	 */
	void setExplicitResultCode(ResultCode resultCode);
}
