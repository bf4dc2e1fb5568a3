/*
 * Runs the extended check of one CAdES signer on top of the basic check it inherits. It runs the
 * basic verification, picks the validation time (the caller's date, or else the signing time from
 * the basic result), validates the signature with a validation object chosen from the profile's
 * target level, and then runs a level-specific validation for the same target level. A certificate
 * result from the first validation is passed into the second and, when present, becomes the
 * signer's certificate result; otherwise the second validation's result or a fresh chain check is
 * used. Failures inside either validation are turned into error reports instead of exceptions.
 */
package iaik.server.modules.cmsverify;

import iaik.cms.CMSException;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.esi.sva.LibraryConfiguration;
import iaik.esi.sva.SVAConstants;
import iaik.esi.sva.exception.ValidationException;
import iaik.esi.sva.util.SpecificTimeStrategy;
import iaik.esi.sva.validation.ValidationData;
import iaik.esi.sva.validation.ValidationFactory;
import iaik.esi.sva.validation.ValidationObject;
import iaik.esi.sva.validation.ValidationReport;
import iaik.logging.Log;
import iaik.logging.TransactionId;
import iaik.pki.PKIResult;
import iaik.server.cmspdfverify.CMSVerifyUtils;
import iaik.server.modules.AdESFormVerificationResultImplementation;
import iaik.server.modules.IAIKException;
import iaik.validation.ades.cpades.CAdESLevel;
import iaik.validation.exception.CPXLevelValidationException;
import iaik.validation.results.AdESLevelValidationResult;
import iaik.validation.results.PKIResultsContainer;
import iaik.validation.utils.ValidationSettings;
import iaik.x509.X509Certificate;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * This class verifies an extended CAdES signature: the basic signature, the extended validation for the configured
 * baseline profile and the signing certificate.
 * 
 */
class VerifyExtendedCMSSignature extends VerifyBasicCMSSignature {

	/**
	 * These four values are the values of PROFILE_MAP and the cases of the switch in setUp.
	 */
	private static final int B = 0;
	private static final int T = 1;
	private static final int LT = 2;
	private static final int LTA = 3;

	/**
	 * Filled once when the class loads and only read afterwards; keys are matched exactly, so
	 * "B-LT" gives 2 while "b-lt" gives null.
	 */
	private static final HashMap PROFILE_MAP = new HashMap();

	static {
		PROFILE_MAP.put("B-B", new Integer(B));
		PROFILE_MAP.put("B-T", new Integer(T));
		PROFILE_MAP.put("B-LT", new Integer(LT));
		PROFILE_MAP.put("B-LTA", new Integer(LTA));
	}

	VerifyExtendedCMSSignature(SignedDataStream signedData, SignerInfo signerInfo, Date providedValidationTime,
			CMSSignatureVerificationProfile profile, Log log, TransactionId transID) {
		super(signedData, signerInfo, providedValidationTime, profile, log, transID);
	}

	private ValidationObject setUp() throws IAIKException {
		// A default library configuration is installed only when none exists or it is not
		// configured; the factory setter is static, so the choice applies beyond this instance.
		if (ValidationFactory.getLibraryConfiguration() == null
				|| !ValidationFactory.getLibraryConfiguration().isConfigured()) {
			ValidationFactory.setLibraryConfiguration(new LibraryConfiguration());
		}

		ValidationObject validation = null;
		// unknown target levels fall through to the default branch
		Integer targetLevel = (Integer) PROFILE_MAP.get(profile_.getTargetLevel());
		// For example "B-T" maps to 1 and selects ADEST, the same as "B-LT"; "B-LTA" maps to 3 and
		// selects LONG_TERM.
		switch (targetLevel == null ? -1 : targetLevel.intValue()) {
		case B:
			validation = ValidationFactory.getValidation(ValidationFactory.Validation.BASIC);
			break;
		case T:
			validation = ValidationFactory.getValidation(ValidationFactory.Validation.ADEST);
			break;
		// T and LT share one validation type here; the level-specific validation later receives
		// the target level string itself.
		case LT:
			validation = ValidationFactory.getValidation(ValidationFactory.Validation.ADEST);
			break;
		case LTA:
			validation = ValidationFactory.getValidation(ValidationFactory.Validation.LONG_TERM);
			break;
		default:
			throw new IAIKException("Not supported BaseLineProfile " + profile_.getTargetLevel(),
					new IllegalArgumentException(), this.getClass().getName() + ":2");
		}

		return validation;
	}

	/**
	 * verifies an extended CAdES
	 * 
	 * @throws ExtendedCMSSignatureVerificationException
	 */
	public ExtendedCMSSignatureVerificationResult verifyExtendedSignature()
			throws ExtendedCMSSignatureVerificationException {

		/*
		 * Basic verification for CAdES signature.
		 */
		DefaultCMSSignatureVerificationResult basicResult = verifySignature();
		Date actualValidationTime = providedValidationTime_ == null ? basicResult.getSigningTime()
				: providedValidationTime_;

		/*
		 * Extended Verification of the CAdES
		 */
		ValidationObject validation;
		try {
			validation = setUp();
		} catch (IAIKException e) {
			// The unique ID of the cause is kept, so the caller sees the ":2" code from setUp.
			throw new ExtendedCMSSignatureVerificationException(e.getMessage(), e, e.getUniqueId());
		}

		ValidationData validationData = null;
		// Named after the chosen validation; the catch blocks below replace it with an error
		// report.
		ValidationReport sigValReport = new ValidationReport(validation.getName());

		try {
			// The wrapper carries the signing certificate and failure indicator that the inherited
			// basic verification left in the superclass fields.
			validationData = new ValidationData(new MOACAdESSignatureWrapper(signedData_, signerInfo_,
					signersCertificate_, failureIndicator_));
			validationData.setPKIProfile(profile_.getCertificateValidationProfile());

			// The same validation time is used later for the level validation and for any fallback
			// chain check.
			validation.setTimeStrategy(new SpecificTimeStrategy(actualValidationTime));
			validation.validate(validationData, sigValReport);
		} catch (CMSException e) {
			// When validate itself throws, validationData already exists, so its certificate
			// result can still be reused below.
			sigValReport = new ValidationReport("Error in extended validation");
			sigValReport.setStatus(SVAConstants.Status.ERROR);
			sigValReport.setSubStatus(SVAConstants.SubStatus.ERROR);
		} catch (ValidationException e) {
			sigValReport = new ValidationReport("Error in extended validation");
			sigValReport.setStatus(SVAConstants.Status.ERROR);
			sigValReport.setSubStatus(SVAConstants.SubStatus.ERROR);
		}

		/*
		 * Reuse the certificate validation result of the extended validation, if there is one.
		 */
		PKIResult pkiResult = (validationData == null) ? null : validationData.getPKIResult();
		// Seeds the level validation with the signer's certificate result so that certificate is
		// not validated again.
		Map<X509Certificate, PKIResult> alreadyValidated = new HashMap<X509Certificate, PKIResult>();

		if (pkiResult != null) {
			alreadyValidated.put(signersCertificate_, pkiResult);
		}

		// The level validation uses the same profile and validation time as the first validation.
		ValidationSettings settings = new ValidationSettings.Builder(profile_.getCertificateValidationProfile())
				.areV1PropertiesAllowed(true).performCryptoCheck(false).setAlreadyValidated(alreadyValidated)
				.isCounterSignature(false).validationDate(actualValidationTime).build();

		/*
		 * CPX level based validation.
		 */
		AdESFormVerificationResultImplementation formResult;
		try {
			CAdESLevel level = CAdESLevel.getLevel(signedData_, signerInfo_, settings, profile_.getTargetLevel());
			AdESLevelValidationResult cpxLevelResult = level.validate();

			PKIResultsContainer pkiResultContainer = cpxLevelResult.getAdESPKIResults();

			formResult = new AdESFormVerificationResultImplementation(cpxLevelResult);

			// fallback: take the signing certificate's result from the level validation
			if ((pkiResult == null) && (pkiResultContainer.isCertificateValidated(signersCertificate_)))
				pkiResult = cpxLevelResult.getAdESPKIResults().getPKIResult(signersCertificate_).getPkiResult();
		} catch (CPXLevelValidationException e) {
			// Any level validation failure becomes an error report for the target level, and
			// pkiResult stays as it was.
			formResult = new AdESFormVerificationResultImplementation(
					AdESLevelValidationResult.createErrorReport(profile_.getTargetLevel()));
		}

		// A result from either validation is preferred; only when both gave none is the chain
		// checked again at the validation time.
		if (pkiResult != null) {
			basicResult.setCertificateValidationResult(
					CMSVerifyUtils.buildResult(signersCertificate_, pkiResult, log_, transactionId_));
		} else {
			basicResult.setCertificateValidationResult(verifyCertificate(actualValidationTime));
		}

		// The basic result now holds the chosen certificate result and is bundled with both
		// validation reports.
		return new ExtendedCMSSignatureVerificationResultImplementation(basicResult, sigValReport, formResult);
	}
}
