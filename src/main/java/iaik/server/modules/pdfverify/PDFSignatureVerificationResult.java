package iaik.server.modules.pdfverify;

import iaik.server.cmspdfverify.BasicSignatureVerificationResult;

/**
 * Represents the result of the verification of one signature within a
 * signed document. 
 *
 */
public interface PDFSignatureVerificationResult extends BasicSignatureVerificationResult {
}
