package iaik.server.modules.xmlverify;

import iaik.esi.sva.SVAConstants;
import iaik.esi.sva.validation.ValidationData;
import iaik.esi.sva.validation.ValidationObject;
import iaik.esi.sva.validation.ValidationReport;
import iaik.logging.TransactionId;
import iaik.pki.PKIProfile;
import iaik.pki.PKIResult;
import iaik.server.modules.AdESFormVerificationResultImplementation;
import iaik.server.modules.ExtendedSignatureValidator;
import iaik.server.modules.IAIKException;
import iaik.server.modules.SignatureVerificationResultImplementation;
import iaik.validation.ades.xades.XAdESLevel;
import iaik.validation.exception.CPXLevelValidationException;
import iaik.validation.results.AdESLevelValidationResult;
import iaik.validation.results.PKIResultsContainer;
import iaik.validation.utils.ValidationSettings;
import iaik.x509.X509Certificate;
import iaik.xml.crypto.xades.XAdESSignature;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.dom.DOMValidateContext;

import org.w3c.dom.Document;

/**
 * The static method {@link #validateSignature(XMLSignature, Date, String, PKIProfile, DOMValidateContext, XMLSignatureVerificationResult, Document, TransactionId)} 
 * of this class validates an extended signature according to an extended validation policy. 
 * Here the wrapper class {@link MOAXAdESSignatureWrapper} is used to access XAdES information 
 * for the signature validation.
 * 
 */
final class XMLExtendedSignatureValidator extends ExtendedSignatureValidator {

  /** Name of this class. */
  static final String CLASS_NAME = "XMLExtendedSignatureValidator";
  
  /**
   * Validates an extended signature according to an extended validation policy.
   * 
   * @param xsectSignature
   *          The signature that will be used during validation. It must be a
   *          {@link XAdESSignature} instance, otherwise an exception is thrown.
   * @param validationTime
   *          The validation time.
   * @param targetLevel
   *          The target CPX level. Must correspond to the given validation policy.
   * @param pkiProfile
   *          The PKIProfile containing all parameters for the PKI validation.
   * @param validateContext
   *          The validation context holding the signature
   * @param xmlResult
   *          The results of the default (XMLDSIG-) verification.
   * @param doc
   *          The XML document whose signature is validated.
   * @param tid
   *          The transaction id.
   * @return An initialized {@link ExtendedXMLSignatureVerificationResult} object.
   * @throws ExtendedXMLSignatureVerificationException
   *           If the validation could not be set up or the signature is not a XAdES signature.
   */
  public static ExtendedXMLSignatureVerificationResult validateSignature(
      XMLSignature xsectSignature, Date validationTime, String targetLevel, PKIProfile pkiProfile,
      DOMValidateContext validateContext, XMLSignatureVerificationResult xmlResult, Document doc,
      TransactionId tid) throws ExtendedXMLSignatureVerificationException {

    ValidationObject validation = null;
    try {
      // Set-up failures are rethrown with the original unique id so the cause can still be traced.
      validation = setUp(pkiProfile, targetLevel, CLASS_NAME);
    }
    catch (IAIKException e) {
      throw new ExtendedXMLSignatureVerificationException(e.getMessage(), e, e.getUniqueId());
    }

    XAdESSignature signature = null;
    try {
      // A non-XAdES signature is reported with the id CLASS_NAME + ":2" and no cause attached.
      signature = (XAdESSignature) xsectSignature;
    }catch (ClassCastException e) {
      throw new ExtendedXMLSignatureVerificationException(
              "Could not perform an extended signature validation. "
                      + "Signature is not a XAdES signature.", null,
              CLASS_NAME + ":2");
    }
    // The wrapper gives the signature validation access to the XAdES information of the signature
    // and its DOM context.
    ValidationData validationData = new ValidationData(new MOAXAdESSignatureWrapper(signature, validateContext, doc, false));
    ValidationReport sigValReport = performSignatureValidation(validation, validationData , validationTime, pkiProfile);

    // The signer certificate's PKI result from the signature validation is handed to the level
    // check through the settings, keyed by that certificate. An entry is added only when both the
    // result and the certificate are present, so the map may stay empty.
    Map<X509Certificate, PKIResult> alreadyValidated = new HashMap<X509Certificate, PKIResult>();
    if (validationData != null) {
      PKIResult pkiResult = validationData.getPKIResult();
      X509Certificate signersCertificate = validationData.getSignerCert();
      if ((pkiResult != null) && (signersCertificate != null)) {
        alreadyValidated.put(signersCertificate, pkiResult);
      }
    }

    // The cryptographic check is switched off for the level validation. The caller's XMLDSIG
    // result is returned beside the level result instead.
    ValidationSettings settings = new ValidationSettings.Builder(pkiProfile)
            .areV1PropertiesAllowed(true).isCounterSignature(false).performCryptoCheck(false)
            .setAlreadyValidated(alreadyValidated).validationDate(validationTime).build();

    /**
     * The static method may throw an exception if signature type is not matching the specified level
     */
    AdESFormVerificationResultImplementation formResult;
    try {
      // A CPXLevelValidationException means the signature does not match the target level. It
      // becomes an error report for that level instead of failing the call, so the XMLDSIG and
      // signature reports are still returned.
      XAdESLevel level = XAdESLevel.getLevel(signature, validateContext, settings, targetLevel);
      formResult = new AdESFormVerificationResultImplementation(level
              .validate());
    } catch (CPXLevelValidationException e) {
      // An error occurred at this level
      formResult = new AdESFormVerificationResultImplementation(
              AdESLevelValidationResult.createErrorReport(targetLevel));
    }

    return new ExtendedXMLSignatureVerificationResultImplementation(xmlResult, sigValReport,
        formResult);
  }
  
  /**
   * Sets error reports on the result for a signature without XAdES properties.
   * 
   * @param result an initialized {@link ExtendedXMLSignatureVerificationResult} object.
   * @param targetLevel the target CPX level.
   */
  public static void createNoAdESReports(ExtendedXMLSignatureVerificationResult result, 
                                                  String targetLevel) {
    // The result passed in must be a SignatureVerificationResultImplementation, or the casts below
    // throw ClassCastException.
    ValidationReport sigValReport = new ValidationReport("No XAdES properties",
            SVAConstants.Status.ERROR, SVAConstants.SubStatus.ERROR, "");
    AdESLevelValidationResult formResult = new AdESLevelValidationResult(
            targetLevel, new PKIResultsContainer());
    // The form result reports ERROR for the target level, and its PKI results container is empty.
    formResult.setResultCode("ERROR");
    formResult.setCrypoValidationResult(true);
    ((SignatureVerificationResultImplementation) result)
        .setExtendedValidationReport(sigValReport);
    ((SignatureVerificationResultImplementation) result).setAdESFormVerificationResult
        (new AdESFormVerificationResultImplementation(formResult));
  }
  
}
