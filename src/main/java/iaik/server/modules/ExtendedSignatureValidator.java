package iaik.server.modules;

import iaik.esi.sva.LibraryConfiguration;
import iaik.esi.sva.SVAConstants;
import iaik.esi.sva.exception.ValidationException;
import iaik.esi.sva.util.SpecificTimeStrategy;
import iaik.esi.sva.validation.ValidationData;
import iaik.esi.sva.validation.ValidationFactory;
import iaik.esi.sva.validation.ValidationObject;
import iaik.esi.sva.validation.ValidationReport;
import iaik.pki.PKIProfile;

import java.util.Date;

/**
 * The signature validation steps that the PDF and XML validators share: the validation for a
 * baseline level, running it, and the report of a validation that could not run.
 */
public abstract class ExtendedSignatureValidator {

	/**
	 * Only static helpers. Subclasses add the format-specific steps.
	 */
	protected ExtendedSignatureValidator() {
	}

	/**
	 * B-B gets the basic validation, B-T and B-LT the validation with time, B-LTA the long-term
	 * one; any other level is refused with the id idPrefix + ":1".
	 */
	protected static ValidationObject setUp(PKIProfile pkiProfile, String targetLevel, String idPrefix)
			throws IAIKException {
		// The library configuration is global. A default one is set when none exists or the
		// present one is not configured; a configured one is kept.
		if (ValidationFactory.getLibraryConfiguration() == null
				|| !ValidationFactory.getLibraryConfiguration().isConfigured()) {
			ValidationFactory.setLibraryConfiguration(new LibraryConfiguration());
		}
		// B-T and B-LT share one validation. A null level is refused like any other unknown level.
		ValidationFactory.Validation validation = "B-B".equals(targetLevel) ? ValidationFactory.Validation.BASIC
				: "B-T".equals(targetLevel) || "B-LT".equals(targetLevel) ? ValidationFactory.Validation.ADEST
				: "B-LTA".equals(targetLevel) ? ValidationFactory.Validation.LONG_TERM : null;
		if (validation == null) {
			throw new IAIKException("Not supported BaseLineProfile " + targetLevel, new IllegalArgumentException(),
					idPrefix + ":1");
		}
		// pkiProfile is not used here.
		return ValidationFactory.getValidation(validation);
	}

	/** validates at the time; a validation that fails to run gives the error report */
	protected static ValidationReport performSignatureValidation(ValidationObject validation,
			ValidationData validationData, Date validationTime, PKIProfile pkiProfile) {
		// Named after the validation that runs. If validate throws, the whole report is replaced.
		ValidationReport report = new ValidationReport(validation.getName());
		// Set on the data before validate so the run uses this profile. This also changes the
		// caller's data object.
		validationData.setPKIProfile(pkiProfile);
		// The validation time is fixed to the given time instead of now.
		validation.setTimeStrategy(new SpecificTimeStrategy(validationTime));
		try {
			validation.validate(validationData, report);
		} catch (ValidationException e) {
			// Anything the partial report held is dropped. Only ValidationException is turned into
			// the error report.
			report = createErrorReport();
		}
		return report;
	}

	protected static ValidationReport createErrorReport() {
		return new ValidationReport("Error in extended validation", SVAConstants.Status.ERROR,
				SVAConstants.SubStatus.ERROR, null);
	}
}
