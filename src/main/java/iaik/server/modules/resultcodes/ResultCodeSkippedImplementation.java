package iaik.server.modules.resultcodes;

/**
 * The code of a signature that was skipped, for the reason the code names.
 */
public class ResultCodeSkippedImplementation implements ResultCode {

	protected String code_;

	/**
	 * The code is kept as given; callers pass one of the ResultCode constants.
	 */
	public ResultCodeSkippedImplementation(String code) {
		code_ = code;
	}

	public String getCode() {
		return code_;
	}
}
