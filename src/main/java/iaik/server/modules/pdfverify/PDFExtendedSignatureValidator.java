/*
 * Runs the extended PAdES validation of one approval signature in two stages and merges them.
 * First, a signature validation runs over a wrapper around the PDF signature, its first CMS signer
 * info, the DSS and the document timestamps. Then a PAdES level check runs for the requested
 * target level. The signer's PKI result from the first stage is handed to the second, and
 * whichever stage yields one sets the certificate result on the passed PDF result. That result is
 * returned wrapped together with both reports.
 */
package iaik.server.modules.pdfverify;

import iaik.cms.CMSException;
import iaik.esi.sva.validation.ValidationData;
import iaik.esi.sva.validation.ValidationObject;
import iaik.esi.sva.validation.ValidationReport;
import iaik.logging.Log;
import iaik.logging.TransactionId;
import iaik.pdf.cmscades.CadesSignature;
import iaik.pdf.cmscades.CmsCadesException;
import iaik.pdf.parameters.PadesLTVParameters;
import iaik.pdf.signature.ApprovalSignature;
import iaik.pdf.signature.PdfSignatureException;
import iaik.pki.PKIProfile;
import iaik.pki.PKIResult;
import iaik.server.cmspdfverify.CMSVerifyUtils;
import iaik.server.modules.AdESFormVerificationResultImplementation;
import iaik.server.modules.ExtendedSignatureValidator;
import iaik.server.modules.IAIKException;
import iaik.validation.ades.cpades.PAdESLevel;
import iaik.validation.exception.CPXLevelValidationException;
import iaik.validation.results.AdESLevelValidationResult;
import iaik.validation.results.LevelPKIResultWrapper;
import iaik.validation.utils.ValidationSettings;
import iaik.x509.X509Certificate;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class PDFExtendedSignatureValidator extends ExtendedSignatureValidator {
	
	static final String CLASS_NAME = "PDFExtendedSignatureValidator";
	
	
	
	/**
	 * The pdfResult passed in is changed here and returned inside the wrapper, so the caller can
	 * still complete it afterwards. Only a setUp failure is thrown. CMS, CAdES and PDF errors
	 * during signature validation become an error report, and level validation errors become an
	 * error form result for targetLevel.
	 */
	public static ExtendedPDFSignatureVerificationResult validateSignature(
			ApprovalSignature appSig, CadesSignature cadesSig, X509Certificate signerCert,
			Date validationTime, String targetLevel, PKIProfile pkiProfile,
			PadesLTVParameters dssDictionary, List documentTimeStamps,
			PDFSignatureVerificationResult pdfResult, Log log, TransactionId transactionId, Integer failureIndicator)
			throws ExtendedPDFSignatureVerificationException {
		
		ValidationObject validation;
		ValidationData validationData;
		try {
			// Setup failures carry this class's name in their unique id.
			validation = setUp(pkiProfile, targetLevel, CLASS_NAME);
			validationData = null;
		} catch (IAIKException e) {
			throw new ExtendedPDFSignatureVerificationException(e.getMessage(), e, e.getUniqueId());
		}
		
		ValidationReport sigValReport;
		try {
			// If building the wrapper throws, validationData stays null and so does the PKI result
			// below. If only the validation throws, the data object already exists and its PKI
			// result is still read.
			validationData = new ValidationData(
					new MOAPAdESSignatureWrapper(appSig, cadesSig.getSignedDataObject(),
							cadesSig.getSignerInfos()[0], signerCert, dssDictionary, documentTimeStamps, failureIndicator));
			sigValReport = performSignatureValidation(validation, validationData, validationTime, pkiProfile);
		} catch (CMSException e) {
			sigValReport = createErrorReport();
		} catch (CmsCadesException e) {
			sigValReport = createErrorReport();
		} catch (PdfSignatureException e) {
			sigValReport = createErrorReport();
		}
		
		PKIResult pkiResult = validationData==null?
				null:validationData.getPKIResult();
		
		// Holds the signer's PKI result from the first stage for the level check's
		// already-validated settings; when there is none, the map stays empty.
		Map<X509Certificate, PKIResult> alreadyValidated = new HashMap<X509Certificate, PKIResult>();
				
		if(pkiResult!=null){
			alreadyValidated.put(signerCert, pkiResult);
		}
				
		ValidationSettings settings = new ValidationSettings.Builder(pkiProfile)
			.areV1PropertiesAllowed(true)
			.isCounterSignature(false)
			.performCryptoCheck(false)
			.setAlreadyValidated(alreadyValidated)
			.validationDate(validationTime)
			.build();
		
		AdESFormVerificationResultImplementation formResult;
		try {
			PAdESLevel level = PAdESLevel.getLevel(appSig, dssDictionary, documentTimeStamps,
					settings, targetLevel);
			AdESLevelValidationResult cpxLevelResult = level.validate();
			formResult = new AdESFormVerificationResultImplementation(cpxLevelResult);
			// The level result supplies the signer's PKI result only when the first stage produced
			// none; a first-stage result is never replaced.
			LevelPKIResultWrapper pkiResultWrapper = cpxLevelResult.getAdESPKIResults().getSignersCertificatePKIResult();
			if(pkiResult == null && pkiResultWrapper != null){
				pkiResult = pkiResultWrapper.getPkiResult();
			}
		} catch (CPXLevelValidationException e) {
			e.printStackTrace();
			formResult = new AdESFormVerificationResultImplementation(
					AdESLevelValidationResult.createErrorReport(targetLevel));
		}
		
		// When neither stage yields a PKI result, the certificate result stays unset, and
		// verifyPAdESSignature in SecurityLayerVerificationModule then runs its own certificate
		// check.
		if (pkiResult!=null) {
			pdfResult.setCertificateValidationResult(CMSVerifyUtils.buildResult(signerCert, 
					pkiResult, log, transactionId));
		}
		
		return new ExtendedPDFSignatureVerificationResultImplementation(pdfResult,
				sigValReport, formResult);
	}
	
	/**
	 * Used only through the static method.
	 */
	private PDFExtendedSignatureValidator() {
		//no instance
	}

}
