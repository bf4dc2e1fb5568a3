package iaik.server.modules.cmsverify;

import iaik.server.modules.IAIKException;

/**
 * The CMS signature can't be read.
 */
public class CMSSignatureParsingException extends IAIKException {

	/**
	 * Thrown by init when the signature can't be read.
	 */
	public CMSSignatureParsingException(String message, Throwable cause, String uniqueId) {
		super(message, cause, uniqueId);
	}
}
