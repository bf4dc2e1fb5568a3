/*
 * Bundles a plain PDF signature result with its signature validation report and AdES form result.
 * The constructor passes the report and form result to the superclass and keeps the PDF result for
 * getPDFSignatureVerificationResult.
 */
package iaik.server.modules.pdfverify;

import iaik.esi.sva.validation.ValidationReport;
import iaik.server.modules.AdESFormVerificationResult;
import iaik.server.modules.SignatureVerificationResultImplementation;

class ExtendedPDFSignatureVerificationResultImplementation extends
		SignatureVerificationResultImplementation implements ExtendedPDFSignatureVerificationResult {
	
	/**
	 * Holds the reference as passed, so later changes to that result object are seen through the
	 * getter.
	 */
	protected PDFSignatureVerificationResult pdfSignatureVerificationResult_;

	public ExtendedPDFSignatureVerificationResultImplementation(
			PDFSignatureVerificationResult pdfSignatureVerificationResult,
			ValidationReport sigValReport, AdESFormVerificationResult formVerificationResult) {
		super(sigValReport, formVerificationResult);
		pdfSignatureVerificationResult_ = pdfSignatureVerificationResult;
	}

	public PDFSignatureVerificationResult getPDFSignatureVerificationResult() {
		return pdfSignatureVerificationResult_;
	}

}
