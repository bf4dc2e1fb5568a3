package iaik.server.modules.xmlverify;

/**
 * The extended (XAdES) verification of a signature can't be set up.
 */
public class ExtendedXMLSignatureVerificationException extends XMLSignatureVerificationException {

	/**
	 * As a subtype, it still reaches callers that catch the parent exception.
	 */
	public ExtendedXMLSignatureVerificationException(String message, Throwable cause, String uniqueId) {
		super(message, cause, uniqueId);
	}
}
