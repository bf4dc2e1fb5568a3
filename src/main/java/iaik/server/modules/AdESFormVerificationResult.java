package iaik.server.modules;

import iaik.validation.results.AdESLevelValidationResult;

/**
 * The outcome of checking a signature against its target AdES baseline level.
 */
public interface AdESFormVerificationResult {

	/**
	 * This is the only content of this result. It wraps the validation library's level result.
	 */
	AdESLevelValidationResult getAdESLevelValidationResult();
}
