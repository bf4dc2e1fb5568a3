package iaik.server.modules;

import iaik.esi.sva.validation.ValidationReport;
import iaik.server.modules.resultcodes.ResultCode;

/**
 * The extended part of a signature's result: the report of the signature validation and the
 * AdES form result, both may be null, and a result code that replaces theirs.
 */
public class SignatureVerificationResultImplementation {

	protected ValidationReport extendedValidationReport_;
	protected AdESFormVerificationResult adESFormVerificationResult_;
	protected ResultCode explicitResultCode_;

	/**
	 * The explicit result code starts as null, so the reports decide until setExplicitResultCode
	 * is called.
	 */
	public SignatureVerificationResultImplementation(ValidationReport extendedValidationReport,
			AdESFormVerificationResult adESFormVerificationResult) {
		extendedValidationReport_ = extendedValidationReport;
		adESFormVerificationResult_ = adESFormVerificationResult;
	}

	public ValidationReport getExtendedValidationReport() {
		return extendedValidationReport_;
	}

	/**
	 * The setters let the parts be filled in after construction. None of them rejects null.
	 */
	public void setExtendedValidationReport(ValidationReport extendedValidationReport) {
		extendedValidationReport_ = extendedValidationReport;
	}

	public AdESFormVerificationResult getAdESFormVerificationResult() {
		return adESFormVerificationResult_;
	}

	public void setAdESFormVerificationResult(AdESFormVerificationResult adESFormVerificationResult) {
		adESFormVerificationResult_ = adESFormVerificationResult;
	}

	/** null unless the reports' result is replaced, e.g. for a skipped signature */
	public ResultCode getExplicitResultCode() {
		return explicitResultCode_;
	}

	/**
	 * Setting null lets the reports' result count again.
	 */
	public void setExplicitResultCode(ResultCode explicitResultCode) {
		explicitResultCode_ = explicitResultCode;
	}
}
