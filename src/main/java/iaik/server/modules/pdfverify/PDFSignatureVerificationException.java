/*
 * Base of the PDF module's exceptions; PDFIOException and the extended PAdES exception pass
 * message, cause and place id through it.
 */
package iaik.server.modules.pdfverify;

import iaik.server.modules.IAIKException;

/**
 * A PDF signature can't be verified.
 */
public class PDFSignatureVerificationException extends IAIKException {

	public PDFSignatureVerificationException(String message, Throwable cause, String uniqueId) {
		super(message, cause, uniqueId);
	}
}
