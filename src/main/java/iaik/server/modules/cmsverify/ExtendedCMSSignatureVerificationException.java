package iaik.server.modules.cmsverify;

/**
 * The extended (CAdES) verification of a signature can't be set up.
 */
public class ExtendedCMSSignatureVerificationException extends CMSSignatureVerificationException {

	/**
	 * A subtype, so a catch for CMSSignatureVerificationException also receives this one.
	 */
	public ExtendedCMSSignatureVerificationException(String message, Throwable cause, String uniqueId) {
		super(message, cause, uniqueId);
	}
}
