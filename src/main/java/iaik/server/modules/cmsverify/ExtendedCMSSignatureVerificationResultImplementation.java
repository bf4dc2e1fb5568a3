/*
 * Bundles the basic signer info result with the CAdES validation report and level result. The
 * report and the form result live in the shared superclass, which also carries an explicit result
 * code that this interface does not expose.
 */
package iaik.server.modules.cmsverify;

import iaik.esi.sva.validation.ValidationReport;
import iaik.server.modules.AdESFormVerificationResultImplementation;
import iaik.server.modules.SignatureVerificationResultImplementation;

public class ExtendedCMSSignatureVerificationResultImplementation extends SignatureVerificationResultImplementation
		implements ExtendedCMSSignatureVerificationResult {

	protected DefaultCMSSignatureVerificationResult cmsSignatureVerificationResult_;

	public ExtendedCMSSignatureVerificationResultImplementation(
			DefaultCMSSignatureVerificationResult cmsSignatureVerificationResult, ValidationReport sigValReport,
			AdESFormVerificationResultImplementation formVerificationResult) {
		// The form result is typed as the implementation here but stored as the interface.
		super(sigValReport, formVerificationResult);
		cmsSignatureVerificationResult_ = cmsSignatureVerificationResult;
	}

	public DefaultCMSSignatureVerificationResult getCMSSignatureVerificationResult() {
		return cmsSignatureVerificationResult_;
	}
}
