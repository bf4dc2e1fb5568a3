package iaik.server.modules.pdfverify;

/**
 * The module was used before it was initialized, or initialized with unusable input.
 */
public class InitException extends PDFIOException {

	/**
	 * Extends PDFIOException, so a catch of that type also catches this one.
	 */
	public InitException(String message, Throwable cause, String uniqueId) {
		super(message, cause, uniqueId);
	}
}
