package iaik.server.modules.pdfverify;

/**
 * A PDF document can't be read.
 */
public class PDFIOException extends PDFSignatureVerificationException {

	/**
	 * Callers pass their class name as uniqueId, with a suffix when one class throws from several
	 * places.
	 */
	public PDFIOException(String message, Throwable cause, String uniqueId) {
		super(message, cause, uniqueId);
	}
}
