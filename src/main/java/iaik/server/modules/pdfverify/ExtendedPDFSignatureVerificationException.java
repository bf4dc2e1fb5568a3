package iaik.server.modules.pdfverify;

/**
 * The extended (PAdES) verification of a signature can't be set up.
 */
public class ExtendedPDFSignatureVerificationException extends PDFSignatureVerificationException {

	/**
	 * uniqueId is passed on unchanged from the setup exception it wraps.
	 */
	public ExtendedPDFSignatureVerificationException(String message, Throwable cause, String uniqueId) {
		super(message, cause, uniqueId);
	}
}
