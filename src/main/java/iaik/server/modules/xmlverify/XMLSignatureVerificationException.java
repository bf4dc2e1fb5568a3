package iaik.server.modules.xmlverify;

import iaik.server.modules.IAIKException;

/**
 * The XML document can't be read or its signatures can't be verified.
 */
public class XMLSignatureVerificationException extends IAIKException {

	/**
	 * uniqueId is the reporting class name, a colon and a number that names the failure site, for
	 * example ":2" for a parse error in init.
	 */
	public XMLSignatureVerificationException(String message, Throwable cause, String uniqueId) {
		super(message, cause, uniqueId);
	}
}
