package iaik.server.modules;

import iaik.esi.sva.validation.ValidationReport;

/**
 * The extended part of a signature's result: the report of the signature validation and the
 * AdES form result. Both may be null.
 */
public class SignatureVerificationResultImplementation {

	protected ValidationReport extendedValidationReport_;
	protected AdESFormVerificationResult adESFormVerificationResult_;

	public SignatureVerificationResultImplementation(ValidationReport extendedValidationReport,
			AdESFormVerificationResult adESFormVerificationResult) {
		extendedValidationReport_ = extendedValidationReport;
		adESFormVerificationResult_ = adESFormVerificationResult;
	}

	public ValidationReport getExtendedValidationReport() {
		return extendedValidationReport_;
	}

	public void setExtendedValidationReport(ValidationReport extendedValidationReport) {
		extendedValidationReport_ = extendedValidationReport;
	}

	public AdESFormVerificationResult getAdESFormVerificationResult() {
		return adESFormVerificationResult_;
	}

	public void setAdESFormVerificationResult(AdESFormVerificationResult adESFormVerificationResult) {
		adESFormVerificationResult_ = adESFormVerificationResult;
	}
}
