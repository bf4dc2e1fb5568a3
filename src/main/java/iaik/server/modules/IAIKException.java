package iaik.server.modules;

/**
 * Base of the modules' checked exceptions; carries an id naming the place it was thrown.
 */
public class IAIKException extends Exception {

	protected String uniqueId_;

	/**
	 * The id is kept as given. It is neither checked nor made unique here.
	 */
	public IAIKException(String message, Throwable cause, String uniqueId) {
		super(message, cause);
		uniqueId_ = uniqueId;
	}

	public String getUniqueId() {
		return uniqueId_;
	}
}
