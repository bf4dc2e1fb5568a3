/*
 * Wraps one AdES level validation result so it can be passed on as an AdESFormVerificationResult;
 * the getter returns exactly the object the constructor was given.
 */
package iaik.server.modules;

import iaik.validation.results.AdESLevelValidationResult;

public class AdESFormVerificationResultImplementation implements AdESFormVerificationResult {

	protected AdESLevelValidationResult levelResult_;

	public AdESFormVerificationResultImplementation(AdESLevelValidationResult levelResult) {
		levelResult_ = levelResult;
	}

	public AdESLevelValidationResult getAdESLevelValidationResult() {
		return levelResult_;
	}
}
