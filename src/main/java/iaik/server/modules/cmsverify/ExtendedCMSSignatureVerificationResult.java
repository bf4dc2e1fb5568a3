package iaik.server.modules.cmsverify;

import iaik.esi.sva.validation.ValidationReport;
import iaik.server.modules.AdESFormVerificationResult;

/**
 * The result of one signer info's CAdES verification: the basic result, the report of the
 * signature validation and the result of the baseline level check.
 */
public interface ExtendedCMSSignatureVerificationResult {

	/**
	 * The basic result of the same signer info. The other two parts may be null.
	 */
	DefaultCMSSignatureVerificationResult getCMSSignatureVerificationResult();

	ValidationReport getExtendedValidationReport();

	AdESFormVerificationResult getAdESFormVerificationResult();
}
