package iaik.server.modules.cmsverify;

import iaik.server.modules.IAIKException;

/**
 * The module was used before it was initialized, or initialized with unusable input.
 */
public class InitException extends IAIKException {

	/**
	 * Thrown by any module method called before init, and by init for unusable input.
	 */
	public InitException(String message, Throwable cause, String uniqueId) {
		super(message, cause, uniqueId);
	}
}
