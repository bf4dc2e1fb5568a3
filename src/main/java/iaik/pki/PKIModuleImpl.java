package iaik.pki;

import iaik.asn1.structures.Name;
import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.pathconstruction.CertPath;
import iaik.pki.pathconstruction.CertPathConstructor;
import iaik.pki.pathconstruction.ConstructionResult;
import iaik.pki.pathvalidation.ValidationFactory;
import iaik.pki.pathvalidation.ValidationProfile;
import iaik.pki.pathvalidation.ValidationResult;
import iaik.pki.pathvalidation.ValidationResultInvalid;
import iaik.pki.pathvalidation.ValidationResultValid;
import iaik.pki.store.certinfo.CertInfo;
import iaik.pki.store.certinfo.CertInfoStore;
import iaik.pki.store.certinfo.CertInfoStoreException;
import iaik.pki.store.certinfo.CertInfoStoreFactory;
import iaik.pki.store.certstore.CertStore;
import iaik.pki.store.certstore.CertStoreFactory;
import iaik.pki.store.revocation.MemoryCRLRevocationSource;
import iaik.pki.store.revocation.OCSPRevocationSource;
import iaik.pki.store.revocation.RevocationFactory;
import iaik.pki.store.revocation.SupplementalRevocationSources;
import iaik.pki.store.truststore.TrustStore;
import iaik.pki.store.truststore.TrustStoreFactory;
import iaik.pki.store.truststore.TrustStoreProfile;
import iaik.pki.utils.ByteArrayContainer;
import iaik.pki.utils.Constants;
import iaik.pki.utils.NameUtils;
import iaik.pki.utils.UtilsException;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.IssuingDistributionPoint;
import iaik.x509.ocsp.BasicOCSPResponse;
import iaik.x509.ocsp.CertID;
import iaik.x509.ocsp.OCSPResponse;
import iaik.x509.ocsp.ReqCert;
import iaik.x509.ocsp.SingleResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

/**
 * This class implements the basic functions of a PKIModule.
 */
class PKIModuleImpl implements PKIModule {
  
  /**
   * The name for the memory-based temporary CertStore
   */
  protected final static String temporaryStoreName = "Temporary memory store";

  /**
   * The log.
   */
  protected static Log log = LogFactory.getLog("pki");

  /**
   * If the concerned date should be omitted from the path construction parameters.
   */
  protected static boolean omitConstructionDate = System.getProperty("iaik.pki.pathconstruction.omit.date", "false").equalsIgnoreCase("true");

  /**
   * Holds the PKIProfile used by this PKIModuleImpl.
   */
  protected PKIProfile profile;
  
  /**
   * Holds the CertPathConstructor used by this PKIModule.
   */
  protected CertPathConstructor pathConstructor;

  /**
   * Holds the ValidationFactory used by this PKIModule.
   */
  protected ValidationFactory validationFactory;
  
  /**
   * Holds the default cert info store used to lookup certificates and to
   * store certificates  when this PKIModule shares certificates between 
   * sessions.
   */
  protected CertInfoStore defaultCertInfoStore;
  
  /**
   * Holds the certInfoStore that should be used for current validation.
   */
  protected CertInfoStore certInfoStore;

  /**
   * indicates that validation was started
   */
  protected boolean validationStarted = false;

  /**
   * Holds the fingerprint of certificates which currently are in validation.
   * This is used to detect cyclic validating dependecies.
   */
  protected Stack validatingFingerprints;
  
  
  /**
   * Creates the basic PKIModuleImpl initialized with the given PKIProfile.
   * 
   * @param profile the PKIProfile to be used by this PKIModule
   */
  protected PKIModuleImpl(PKIProfile profile) {
    if (profile == null) {
      throw new NullPointerException("Profile mustn't be null");
    }
    this.profile = profile;
    this.validatingFingerprints = new Stack();
  }
  
  
  public void setValidationFactory(ValidationFactory factory) {
    if (factory == null) {
      throw new NullPointerException("Validation factory must not be null");
    }
    this.validationFactory = factory;
  }
  
  /**
   * Sets the CertPathConstructor used by this PKIModule.
   * 
   * @param constructor the CertPathConstructor to be used.
   */
  public void setPathConstructor(CertPathConstructor constructor) {
    if (constructor == null) {
      throw new NullPointerException("Path constructor must not be null");
    }
    this.pathConstructor = constructor;
  }
  
  /**
   * Sets the CertInfoStore used to lookup certificates and to
   * store certificates  when this PKIModule shares certificates between 
   * sessions.
   * @param store the CertInfoStore to use
   */
  public void setDefaultCertInfoStore(CertInfoStore store) {
    if (store == null) {
      throw new NullPointerException("Default CertInfoStore must not be null");
    }
    this.defaultCertInfoStore = store;
  }  
    
  /**
   * Constructs certification paths and returns a ConstructionResult object.
   * Generates a ConstructionParameters object from given parameters. It actually
   * calls <code>pathConstructor.constructCertPath(ConstructionParameters certParams)</code> 
   * @param trustStore            the TrustStore contains trusted CA certificates
   * @param subjectInfo           a CertInfo object includes subject certificate
   * @param useAIA                if the authority info access extension should be used
   * @param concernedDate         the concerned date which the certification path
   *                              should be built valid (regarding its lifetime).
   * @param checkRevocation       0 if only supplemental data should be used, 1 otherwise.
   * @param transId               the transaction ID used for logging.
   * @return  a ConstructionResult object contains constructed certification paths.
   */  
  protected ConstructionResult constructPath(TrustStore trustStore, 
                                         CertInfo subjectInfo, 
                                         boolean useAIA,
                                         Date concernedDate, 
                                         int checkRevocation,
                                         TransactionId transId) 
                                         throws PKIException {
    if (checkRevocation == 0) {
      log.debug(transId,"Constructing path using supplemental certificates only.", null);
    }
    // With the system property iaik.pki.pathconstruction.omit.date set to true, paths are built
    // without a date, so certificate lifetimes do not filter the candidate paths during
    // construction.
    Date constructionDate = (omitConstructionDate)? null : concernedDate;
    ConstructionParametersImpl constructionParams = 
      new ConstructionParametersImpl(trustStore, subjectInfo, constructionDate, 
                                     true, checkRevocation, useAIA);    
    return pathConstructor.constructCertPath(constructionParams, transId);
  }
  

  /**
   * Validates a certification chain by using the provided ValidationProfile, 
   * List chain, date, supplemental revocation sources and options.
   * 
   * @param valProfile      the ValidationProfile object.
   * @param chain           a List contains CertInfo-objects to be validated.
   * @param date            the concerned date.
   * @param supplSources the SupplementalRevocationSources.
   * @param containsNoCheckExt if the first certificate of the chain contains
   *                        the "NoCheck" extension, so that its revocation
   *                        status is not checked.
   * @param transId         the transaction ID ised for logging.
   * @return the ValidationResult.
   */
  protected ValidationResult validateChain(ValidationProfile valProfile,
                                           List chain,
                                           Date date,
                                           SupplementalRevocationSources supplSources,
                                           boolean containsNoCheckExt,
                                           TransactionId transId) 
                                           throws PKIException {
    return validationFactory.getPathValidator(valProfile, transId).validateChain(chain, 
                                  date, 
                                  this, 
                                  profile.getRevocationProfile(), 
                                  supplSources, 
                                  containsNoCheckExt, 
                                  transId);
  }

  
  /**
   * Checks the key usage for correctness.
   * If the key usage requirement was ok, 
   * true is returned, false otherwise.
   * 
   * @param requiredKeyUsage an optional boolean array parameter. If set, the
   *   key usage extension of the EE cert must contain all required key usages. 
   *   If null, no key usage check is performed.
   *   If not null, this must be of the same length as the key usage extension as
   *   defined by the RFCs, with all additional bits set to "false".
   *   For a certificate to be valid, the Key Usage extension must contain all
   *   the required bits, additional bits are permitted.
   * @param cert The certificate whose key usage is verified
   * @param transId         the transaction ID ised for logging.
   * @return true if key usage is ok.
   */
  protected boolean checkKeyUsage(boolean[] requiredKeyUsage,
                                  X509Certificate cert,
                                  TransactionId transId)
                                  throws PKIException {
    if (requiredKeyUsage == null) {
        log.debug(transId, "EE cert key usage checked disabled.", null);
        return true;
    }
    
    // 9 is the number of KeyUsage bits defined for X.509, digitalSignature through decipherOnly.
    // Any other length is rejected instead of comparing bits that do not line up.
    if (requiredKeyUsage.length != 9) {
      throw new PKIException("Key usage boolean[] must be of length 9.", null, getClass().getName()+":1");
    }
    
    log.debug(transId, "Checking EE cert key usage.", null);
    
    boolean[] certKeyUsages = cert.getKeyUsage();
    
    // When a key usage is required, a certificate without the extension is an error rather than a
    // failed check, so the caller gets an exception, not a false result.
    if (certKeyUsages == null) {
      throw new PKIException("Certificate does not have any key usage extension.", null, getClass().getName()+":2");
    }
    
    // This relies on getKeyUsage returning at least 9 entries. A shorter array would cause an
    // ArrayIndexOutOfBoundsException for the higher bits.
    for (int i=0; i<requiredKeyUsage.length; i++) {
      // This fails only where a bit is required but absent. For example, if required is true and
      // the certificate bit is false, then true != false, so the check fails. Extra bits in the
      // certificate are accepted.
      if (requiredKeyUsage[i] != (requiredKeyUsage[i] && certKeyUsages[i])) {
        log.info(transId, "Key usage check failed.", null);
        return false;
      }
    }
    
    return true;
  }

  
  /**
   * Validate the given end entity certificate.
   * If additionalCertificates is provided, these are used for constructing the 
   * certification path too. Trust for the additional CACertificates is not
   * gained.
   * 
   * @param referenceDate the Date for which this certificate should be 
   * verified. Must not be null.
   * @param endEntityCert the end entity certificate which should be verified.
   * @param additionalCertificates the additional intermediate certificates which can be 
   * used for certification path construction.
   * @param additionalCrls the additional certificate revocation lists which can be 
   * used for revocation checking.
   * @param otherOcspResponses the additional revocation information in the 
   * form of OCSPResponses which can be used for revocation checking.
   * @param supplementalRevocationCheckingDataOnly if revocation information should be retrieved and validated
   *                  only from supplemental CRLs and OCSP responses. Only 
   *                  makes sense if certificate revocation validation is set 
   *                  to true within the ValidationProfile too.
   * @param requiredKeyUsage an optional boolean array parameter. If set, the
   *   key usage extension of the EE cert must contain all required key usages.
   *   A null value removes the requirement for the key usage extension.
   * @param transId the transaction ID used for logging.
   * @return the PKIResult of the validation.
   */
  public synchronized PKIResult validateCertificate(Date referenceDate, 
                                       X509Certificate endEntityCert, 
                                       X509Certificate[] additionalCertificates,
                                       X509CRL[] additionalCrls, 
                                       OCSPResponse[] otherOcspResponses, 
                                       boolean supplementalRevocationCheckingDataOnly,
                                       boolean[] requiredKeyUsage,
                                       TransactionId transId) throws PKIException {
    
    if (endEntityCert == null) {
      log.error(transId, "End entity certificate must not be null.", null);
      throw new NullPointerException("End entity certificate must not be null.");
    }
    
    SupplementalRevocationSources supplSources =
      buildSupplementalSources(referenceDate, 
                               additionalCertificates,
                               additionalCrls, 
                               otherOcspResponses, 
                               supplementalRevocationCheckingDataOnly,
                               false,
                               transId);
    
    return validateEndEntityCertificate(referenceDate, 
                                        endEntityCert, 
                                        supplSources, 
                                        requiredKeyUsage,
                                        false,
                                        false,
                                        false,
                                        transId);
  }


  public synchronized PKIResult validateCertificate(Date referenceDate,
                                       X509Certificate endEntityCertificate, 
                                       X509Certificate[] additionalCertificates,
                                       boolean[] keyUsage, 
                                       TransactionId transId) throws PKIException {
    return validateCertificate(referenceDate, 
                               endEntityCertificate, 
                               additionalCertificates, 
                               null, 
                               null, 
                               false,
                               keyUsage, 
                               transId);
  }


  public PKIResult validateCertificateChain(Date referenceDate, 
                                      boolean haveTrustedRoot, 
                                      X509Certificate[] certificateChain, 
                                      boolean[] requiredKeyUsage,
                                      TransactionId transId) throws PKIException {
    return validateCertificateChain(referenceDate,
                                    haveTrustedRoot,
                                    certificateChain,
                                    null,
                                    null,
                                    null,
                                    false,
                                    requiredKeyUsage,
                                    transId);
  }


  public synchronized PKIResult validateCertificateChain(Date referenceDate, 
                                      boolean haveTrustedRoot, 
                                      X509Certificate[] certificateChain, 
                                      X509Certificate[] additionalCertificates,
                                      X509CRL[] additionalCrls, 
                                      OCSPResponse[] otherOcspResponses, 
                                      boolean supplementalRevocationCheckingDataOnly,
                                      boolean[] requiredKeyUsage,
                                      TransactionId transId) throws PKIException {
    
    if (certificateChain == null) {
      log.error(transId, "Argument \"certificateChain\" must not be null.", null);
      throw new NullPointerException("Argument \"certificateChain\" must not be null.");
    }
    
    if (certificateChain.length == 0) {
      log.error(transId, "Certificate chain to be validated must not be empty.", null);
      throw new IllegalArgumentException("Certificate chain to be validated must not " +
                                         "be empty.");
    }
    
    SupplementalRevocationSources supplSources =
      buildSupplementalSources(referenceDate, 
                               additionalCertificates,
                               additionalCrls, 
                               otherOcspResponses, 
                               supplementalRevocationCheckingDataOnly,
                               true,
                               transId);
    
    return validateChainWithSources(referenceDate,
                                    haveTrustedRoot,
                                    certificateChain, 
                                    supplSources, 
                                    requiredKeyUsage,
                                    false, 
                                    false, 
                                    transId);
  }
  
  
  /**
   * Validates certification paths for a single end entity certificate.
   * This method will try to construct certificate paths for endEntityCert 
   * and validate them with the settings read from the PKIProfile.
   *
   * @param referenceDate         the concerned date for current validation.
   * @param endEntityCert         the end entity certificate to be validated.
   * @param supplSources          the optional SupplementalRevocationSources
   *                              the use this instead of the default sources
   * @param requiredKeyUsage      the optional required key usage of the end
   *                              entity certificate
   * @param containsNoCheckExt    if the end entity certificate contains the
   *                              "NoCheck" extension
   * @param useOnlyDefStores      if the end entity certificate should always
   *                              be added to the cert info store
   * @param useIndirectTrustProfile if to use the trust profile for indirect
   *                              revocation sources
   * @param transId               the transaction ID used for logging.
   * @return                      the PKIResult of the validation.
   */
  protected synchronized PKIResult validateEndEntityCertificate(Date referenceDate, 
                                          X509Certificate endEntityCert, 
                                          SupplementalRevocationSources supplSources, 
                                          boolean[] requiredKeyUsage,
                                          boolean containsNoCheckExt,
                                          boolean useOnlyDefStores,
                                          boolean useIndirectTrustProfile,
                                          TransactionId transId) 
                                          throws PKIException {
    
    if (referenceDate == null) {
      throw new NullPointerException("Argument \"concernedDate\" is null.");
    }
    // Key usage is checked before any store access or path construction, so a certificate with the
    // wrong usage is rejected cheaply, with false as the first PKIResultImpl argument.
    if (checkKeyUsage(requiredKeyUsage, endEntityCert, transId) == false) {
      return new PKIResultImpl(false, null, null);      
    }
    boolean supplementalDataOnly;
    // Without supplemental sources, revocation data is not restricted to supplemental data, and
    // the construction mode becomes 1.
    if (supplSources == null) {
      supplementalDataOnly = false;
    } else {
      // supplementalDataOnly is true only when validation must use supplemental revocation data
      // alone. That maps to revocation checking mode 0 below.
      supplementalDataOnly = supplSources.useSupplementalRevocationSourcesOnly();
    }

    // Reads the store set up by buildSupplementalSources. If that was not called first in this
    // call chain, certInfoStore may still be null.
    CertInfoStore runCertInfoStore = certInfoStore;
    // With auto add mode 2, or when only the default stores are used, the subject certificate
    // itself is stored as well, not only the CA certificates.
    boolean addSubjectToStore = 
      ((useOnlyDefStores) || (profile.autoAddCertificates() == 2));
    
    CertInfo endEntitySubject =  runCertInfoStore.createCertInfo(endEntityCert, 
                                                             addSubjectToStore, 
                                                             transId);
    CertPath validChains = null;
    TrustStoreProfile trustProfile = null;
    
    // The indirect revocation trust profile is used only when the caller asks for it and the
    // profile defines one. Otherwise the normal trust store profile is used.
    if (((useIndirectTrustProfile) && (profile.getIndirectRevocationTrustStoreProfile() != null))) {
      trustProfile = profile.getIndirectRevocationTrustStoreProfile();
      log.debug(transId, "Using trust profile for indirect revocation sources.", null);
    } else {  
      trustProfile = profile.getTrustStoreProfile();
    }
    
    if (trustProfile == null) {
        throw new NullPointerException("Truststore profile mustn't be null");
    }
    
    TrustStore trustStore = TrustStoreFactory.getInstance(trustProfile, transId);
    
    ValidationProfile valProfile = profile.getValidationProfile();
    
    if (valProfile == null) {
      throw new NullPointerException("validation profile mustn't be null");
    }
    // Resets the flag for each new validation, because the path validator receives this module and
    // may set the flag while validating.
    validationStarted = false;
    ValidationResult chainValResult = null;
    // 1 means the normal revocation sources may be used. 0 means supplemental data only, matching
    // the checkRevocation parameter of constructPath.
    int revocationCheckingMode = 1;
    if (supplementalDataOnly) {
      revocationCheckingMode = 0;
    }
    ConstructionResult result =
      constructPath(trustStore, endEntitySubject, 
                    profile.useAuthorityInfoAccess(),
                    referenceDate, revocationCheckingMode, transId);
    
    // An empty construction result is still reported as a completed check, with the first
    // PKIResultImpl argument true and no validation result, unlike a key usage failure, which
    // passes false.
    if (result.getChainsCount() == 0) {
      log.info(transId, "No certification path found", null);
      return new PKIResultImpl(true, result, null);
    }
    
    ValidationResult validationRet = null;  // the last revocation failure, if any
    PKIResultImpl ret = null;
    int nrCertPaths = 0;
    log.debug(transId, "found "+result.getChainsCount()+" chains", null);
    for (Iterator it = result.getChainIterator(); it.hasNext();) {
      nrCertPaths++;
      CertPath nextChain = (CertPath)it.next();
      List chain = nextChain.getChain();
      
      logChainCertificates(chain, nrCertPaths, transId);
      
      // The fingerprint is the SHA fingerprint of the end entity certificate, wrapped so the
      // Stack's contains check compares the byte contents rather than array identity.
      ByteArrayContainer fingerprint = new ByteArrayContainer(endEntityCert.getFingerprintSHA());
      
      // Validating a chain calls back into this module (validateChain passes "this"), for example
      // to check indirect revocation sources. If the same certificate is already being validated
      // further up the stack, that is a loop, and it is stopped here rather than recursing without
      // end.
      if (validatingFingerprints.contains(fingerprint)) {
        log.error(transId, "Cycling chain validation dependency", null);
        throw new PKIException("Cyclic chain validating dependency.", 
                               null, 
                               getClass().getName()+":5");
      }
      // Pushed before validateChain so that any nested validation started from inside it can see
      // this certificate. Every branch below pops it again.
      validatingFingerprints.push(fingerprint);
      chainValResult = validateChain(valProfile, chain, referenceDate, supplSources, containsNoCheckExt, transId);

      // check if the chain is valid, if so, it is returned as PKIResult, 
      // if not, the next chain is treated. If no chain is free of errors,
      // the last revocation failure is returned, or else the result of the last chain.
      if (chainValResult.getValidationResult().equals("VALID")) {
        log.info(transId, "Found valid cert chain", null);
        // The size guard keeps pop from throwing EmptyStackException if a nested call has already
        // cleared the stack through buildSupplementalSources.
        if (validatingFingerprints.size() > 0) {
          validatingFingerprints.pop();
        }
        // A chain that validates may carry extra information from path construction. That
        // information is wrapped into the valid result so the caller receives it.
        List additionalInfoList = nextChain.getAdditionalInfoList();
        if ((additionalInfoList != null) && (!additionalInfoList.isEmpty())) {
          chainValResult = new ValidationResultValidImpl((ValidationResultValid)chainValResult,
                                                         additionalInfoList);
        }
        return new PKIResultImpl(true, result, chainValResult);
      } else if (chainValResult.getValidationResult().equals("INVALID")) {
        ValidationResultInvalid invRes = (ValidationResultInvalid)chainValResult;
        log.debug(transId, "Chain validation failed: "+invRes.getFailedReason()+" error", null);
        // Popped for INVALID results too, so the next candidate chain for the same certificate is
        // not reported as cyclic. A result that is neither VALID nor INVALID leaves the
        // fingerprint on the stack, and the next loop pass would then throw the cyclic dependency
        // exception.
        if (validatingFingerprints.size() > 0) {
          validatingFingerprints.pop();
        }
        // Only revocation failures are remembered. They are more specific than other failures, so
        // after the loop a revocation failure on any chain wins over the failure of the last
        // chain.
        if (invRes.getFailedReason().equals("REVOCATION")) {
          validationRet = chainValResult;
        }
      }
    }
    // Reached only when no chain returned early. chainValResult holds the last chain's result, and
    // it is never null here because the loop ran at least once (the chain count was not zero).
    if (chainValResult.getValidationResult().equals("VALID")) {
      // one valid of multiple chains found
      if (validatingFingerprints.size() > 0) {
        validatingFingerprints.pop();
      }
      log.info(transId, "Found valid cert chain", null);
      ret = new PKIResultImpl(true, result, chainValResult);
    } else {
      // all chains were invalid
      log.info(transId, "Certificate validation failed", null);
      if (validationRet == null) {
        // there was no revoked failure
        ret = new PKIResultImpl(true, result, chainValResult);
      } else {
        // return a revoked failure if there was one (since this is more specific)
        ret = new PKIResultImpl(true, result, validationRet);
      }
    }
    
    return ret;
  }
  
  
  /**
   * This method will validate given certificate chain.
   * If hasTrustedRoot is not set to true, the valid result is decided only 
   * by validation of the given chain and no trust is gained(i.e. the last 
   * certificate of the chain is treaded as trusted).
   * 
   * @param referenceDate     the date which the chain is treated valid reagrding
   *                          its lifetime.
   * @param haveTrustedRoot   if the last certificate of the chain must be
   *                          trusted by the trust store of the PKIProfile.
   * @param certificateChain  the certificate chain to be validated.
   * @param supplSources      a SupplementalRevocationSources object which 
   *                          contains supplemental revocation data
   * @param requiredKeyUsage  the optional required key usage of the first
   *                          certificate of the chain
   * @param containsNoCheckExt if the first certificate of the chain contains
   *                          the "NoCheck" extension
   * @param useOnlyDefStores  if the first certificate of the chain should always
   *                          be added to the cert info store
   * @param transId           the transaction ID ised for logging.
   * @return                  the PKIResult of the validation.
   */  
  protected synchronized PKIResult validateChainWithSources(Date referenceDate, 
                                        boolean haveTrustedRoot,
                                        X509Certificate[] certificateChain, 
                                        SupplementalRevocationSources supplSources, 
                                        boolean[] requiredKeyUsage,
                                        boolean containsNoCheckExt,
                                        boolean useOnlyDefStores,
                                        TransactionId transId) 
                                        throws PKIException {
    if (certificateChain == null) {
      log.error(transId, "Argument \"certificateChain\" must not be null.", null);
      throw new NullPointerException("Argument \"certificateChain\" must not be null.");
    }
    int chainLength = certificateChain.length;
    if (chainLength == 0) {
      log.error(transId, "Certificate chain to be validated must not be empty.", null);
      throw new IllegalArgumentException("Certificate chain to be validated must not " +
                                         "be empty.");
    }
    TrustStoreProfile trustProfile = profile.getTrustStoreProfile();
    if (trustProfile == null) {
        throw new NullPointerException("Truststore profile mustn't be null");
    }
    // When a trusted root is required, it is checked first so that an untrusted chain returns
    // early without touching any store. The result is a completed check with no validation result.
    if (haveTrustedRoot) {
        TrustStore defaultTrustStore = TrustStoreFactory.getInstance(trustProfile, transId);
        // The last array element is taken as the root, so the chain must be ordered from the end
        // entity at index 0 to the root at the end.
        if (defaultTrustStore.isCertificateTrusted(certificateChain[chainLength-1], referenceDate, transId).isCertificateTrusted() == false) {
            log.info(transId, "Last certificate in chain is not a trusted certificate.", null);
            return new PKIResultImpl(true, null, null);
        }
    }
    X509Certificate cert = certificateChain[0];
    if (checkKeyUsage(requiredKeyUsage, cert, transId) == false) {
      return new PKIResultImpl(false, null, null);      
    }
    
    CertInfoStore runCertInfoStore = certInfoStore;
    // The first certificate follows the same storing rule as an end entity in
    // validateEndEntityCertificate.
    boolean addCertToStore = (useOnlyDefStores) || (profile.autoAddCertificates() == 2);
    
    CertInfo subject =  runCertInfoStore.createCertInfo(cert, addCertToStore, transId);
    
    List chain = new ArrayList(chainLength);
    chain.add(subject);
    // The CA certificates are stored under a looser rule: any auto add mode above 0, not only mode
    // 2.
    addCertToStore = (profile.autoAddCertificates() > 0);
    for (int i=1; i<chainLength; i++) {
        CertInfo nextCaInfo = runCertInfoStore.createCertInfo(certificateChain[i], addCertToStore, transId);
        // Each CA entry is turned into an issuer entry, so the chain list holds the subject at
        // index 0 and then issuers in the order given.
        nextCaInfo = runCertInfoStore.createCertIssuer(nextCaInfo, 0, transId);
        chain.add(nextCaInfo);
    }
    ValidationProfile valProfile = profile.getValidationProfile();
    if (valProfile == null) {
      throw new NullPointerException("validation profile mustn't be null");
    }
    
    validationStarted = false;
    ValidationResult chainValResult = null;
    logChainCertificates(chain, 1, transId);
    // This uses the same cycle detection as validateEndEntityCertificate, keyed on the first
    // certificate of the chain.
    ByteArrayContainer fingerprint = new ByteArrayContainer(cert.getFingerprintSHA());
    if (validatingFingerprints.contains(fingerprint)) {
      log.error(transId, "Cycling chain validation dependency", null);
      throw new PKIException("Cyclic chain validating dependency.", 
                             null, 
                             getClass().getName()+":5");
    }
    validatingFingerprints.push(fingerprint);
    chainValResult = validateChain(valProfile, chain, referenceDate, supplSources, containsNoCheckExt, transId);
    if (chainValResult.getValidationResult().equals("VALID")) {
            log.info(transId, "Found valid cert chain", null);
    }
    if (chainValResult.getValidationResult().equals("INVALID")) {
      ValidationResultInvalid invRes = (ValidationResultInvalid)chainValResult;
      log.debug(transId, "Chain validation failed: "+invRes.getFailedReason()+" error", null);
    }
    // Popped on every path after validation, whatever the outcome, so repeated calls do not pile
    // up fingerprints.
    if (validatingFingerprints.size() > 0) {
      validatingFingerprints.pop();
    }
    return new PKIResultImpl(true, null, chainValResult);
  }
  
  
  /**
   * Builds a SupplementalRevocationSources object and supplemental 
   * certificates which are provided from the method parameters to the 
   * currently used certificate stores.
   * @param concernedDate the concerned date.
   * @param supplCerts array contains supplemental certificates.
   * @param supplCrls array contains supplemental CRLs.
   * @param supplOcspResponses array contains supplemental OCSPResponse.
   * @param supplDataOnly if current validation should use supplemental data only.
   * @param certsRequired if false, null or zero length supplemental certificates
   * are rejected when supplemental data only is used
   * @param transId the transaction ID used for logging.
   * @return SupplementalRevocationSources for supplCrl, supplOcspResponses
   * @throws PKIException if an error occurs of supplCrl, supplOcspResponses 
   * is contradictory to the value of supplDataOnly
   */
  protected SupplementalRevocationSources buildSupplementalSources(
                                          Date concernedDate, 
                                          X509Certificate[] supplCerts,
                                          X509CRL[] supplCrls, 
                                          OCSPResponse[] supplOcspResponses, 
                                          boolean supplDataOnly,
                                          boolean certsRequired,
                                          TransactionId transId) 
                                          throws PKIException {
    if (concernedDate == null) {
      log.error(transId, "Parameter \"concernedDate\" must not be null.", null);
      throw new NullPointerException("Parameter \"concernedDate\" must not be null.");
    }
    if (profile == null) {
      log.error(transId, "Profile must't be null", null);
      throw new NullPointerException("Profile mustn't be null");
    }
    // Clears the fingerprint stack at the start of every public validation call, so an earlier
    // call that ended in an exception cannot leave fingerprints behind and make a later, unrelated
    // validation fail with a false cyclic dependency error.
    this.validatingFingerprints.clear();
    // Resets the per-call store first so that prepareCertInfoStore always picks a fresh store for
    // this call and no store is carried over from an earlier validation.
    this.certInfoStore = null;
    // The store must be ready before supplemental certificates are added, because
    // addSupplementalCertificates writes into certInfoStore.
    prepareCertInfoStore(supplDataOnly, transId);                                              
    addSupplementalCertificates(supplCerts, supplDataOnly, certsRequired, transId);
    return createRevocationSources(supplCrls, supplOcspResponses, supplDataOnly, transId);
  }
  

  
  /**
   * Initializes the certInfoStore used for current validation.
   * If certificates should be added automatically and a non writeable store
   * is not required, the default store is used; it must be writeable.
   * Otherwise an in memory certinfo store is created for this call. If a
   * non writeable store is not required, all default certstores are
   * added to it for lookup, but not for write.
   * 
   * @param temporaryOnly indicates if a non writeable store must be used.
   * @param transId the transactionid used for logging
   * @throws PKIException if an error occurs      
   */
  protected void prepareCertInfoStore(boolean temporaryOnly, TransactionId transId)
    throws PKIException {
    
    // A temporary memory store is used when auto adding is off, or when only supplemental data may
    // be used, so that the certificates from this call are not written into the shared default
    // stores.
    if ((profile.autoAddCertificates() == 0) || (temporaryOnly)) {
      CertStore tempStore = CertStoreFactory.getInstance(new GenericCertStoreParameters(temporaryStoreName,
                                                                                        false, 
                                                                                        "memory"), 
                                                         transId);  
      certInfoStore = CertInfoStoreFactory.getInstance(new CertStore[] { tempStore });  
      // Only when supplemental data alone is not required are the default stores attached, and
      // then only for lookup. Writes still go to the memory store, which was created first.
      if (!temporaryOnly) {
        // add default stores for lookup
        Collection defStores = defaultCertInfoStore.getCertStores(transId);
        Iterator storeIt = defStores.iterator();
        while (storeIt.hasNext()) {
          CertStore nextStore = (CertStore)storeIt.next();
          certInfoStore.addCertStore(nextStore, transId);
        }
      }
    } else {
      // default certInfo store is used
      if (defaultCertInfoStore.hasWriteableCertStore(transId)) {
        certInfoStore = defaultCertInfoStore;
      } else {
        throw new PKIException("Can not auto add certificates, no writeable certstore configured", null, getClass().getName()+":3");
      }
    }
  }
  
  
  /**
   * Adds given supplemental certificates to the current cert info store.
   * If supplemental data only is used, certificates are added automatically
   * and the defaultCertInfoStore is writeable, the certificates are added to
   * the defaultCertInfoStore too.
   * @param supplCerts array contains supplemental certificates.
   * @param supplDataOnly if current validation should use supplemental data only.
   * @param certsRequired if false, null or zero length supplemental certificates
   * are rejected when supplemental data only is used
   * @param transId the transaction ID used for logging.
   * @throws CertInfoStoreException if adding certificate to CertInfo is failed.
   * 
   */
  protected void addSupplementalCertificates(X509Certificate[] supplCerts, 
                                             boolean supplDataOnly,
                                             boolean certsRequired,
                                             TransactionId transId) 
                                             throws CertInfoStoreException {
    // Only the certsRequired=false path, used by validateCertificate, requires a non-empty array
    // when supplemental data only is set. The chain path passes true because the chain itself
    // supplies certificates.
    if (supplDataOnly && !certsRequired) {
      if (supplCerts == null) {
        String errMsg = "Should use supplemental certificate data only, but no " +
          "supplemental certificate data available.";
        log.error(transId, errMsg, null);
        throw new IllegalArgumentException(errMsg);
      } else if ((supplCerts != null) && (supplCerts.length == 0)) {
        String errMsg = "Should use supplemental certificate data only, but no " +
          "supplemental certificate data available.";
        log.error(transId, errMsg, null);
        throw new IllegalArgumentException(errMsg);
      }
    }
    
    if (supplCerts != null) {
      // add supplemental certificates to cert info store
      for (int i=0; i<supplCerts.length; i++) {
        X509Certificate nextSupplCert = supplCerts[i];
        if (nextSupplCert != null) {
          // Every non-null supplemental certificate goes into the current store so path
          // construction can find it. Null entries are skipped with a warning.
          certInfoStore.createCertInfo(nextSupplCert, true, transId);
          // In supplemental-only mode the current store is a temporary one. Here the certificates
          // are also copied into the shared default store, but only if auto adding is on and that
          // store is writeable.
          if ((supplDataOnly == true) && (profile.autoAddCertificates() > 0) && (defaultCertInfoStore != null) && (defaultCertInfoStore.hasWriteableCertStore(transId))) {
            defaultCertInfoStore.createCertInfo(nextSupplCert, true, transId);
          }
        } else {
          log.warn(transId, "Entry number "+ i +" in array \"supplementalCertificates\" is null, ignoring ...", null);
        }
      }
    }
  }

  
  /**
   * This method builds the SupplementalRevocationSources object necessary for 
   * the validation process.
   * @param supplCrls array contains supplemental CRLs.
   * @param supplOcspResponses array contains supplemental OCSPResponse.
   * @param supplDataOnly if current validation should use supplemental data only.
   * @param transId the transaction ID used for logging.
   * @return SupplementalRevocationSources contains supplemental CRLs or OCSPResponse
   * @throws PKIException if an error occurs.
   */
  protected SupplementalRevocationSources createRevocationSources(X509CRL[] supplCrls, 
                                                                OCSPResponse[] supplOcspResponses, 
                                                                boolean supplDataOnly,
                                                                TransactionId transId) 
                                                                throws PKIException {   
    
    // Sources are always created, even when revocation checking is off. In that case no CRLs or
    // OCSP responses are attached.
    SupplementalRevocationSources supplSources = RevocationFactory.getInstance(transId).createSupplementalRevocationSources(supplDataOnly);                                                    
    
    if (profile.getValidationProfile().getRevocationChecking() == true) {
      if (supplDataOnly) {
        // In supplemental-only mode at least one of the two arrays must be present. Two empty
        // arrays are also rejected below, but an empty CRL array with a null OCSP array gets
        // through.
        if ((supplCrls == null) && (supplOcspResponses == null)) {
          String errMsg = "Should use supplemental revocation data only, but no supplemental revocation data available.";
          log.error(transId, errMsg, null);
          throw new IllegalArgumentException(errMsg);
        }
        if (supplCrls != null) {
          if (supplCrls.length == 0) {
            // there are no supplemental crls, now check for ocsp responses
            if (supplOcspResponses != null) {
              if (supplOcspResponses.length == 0) {
                String errMsg = "Should use supplemental revocation data only, but no supplemental revocation data available.";
                log.error(transId, errMsg, null);
                throw new IllegalArgumentException(errMsg);
              }
            }
          }
        }
      }
      
      // read supplemental CRLs from array
      if (supplCrls != null) {
        int supplCrlsLength = supplCrls.length;
        Hashtable crlSources = new Hashtable(supplCrlsLength);
        for (int i=0; i<supplCrlsLength; i++) {
          X509CRL nextCrl = supplCrls[i];
          if (nextCrl != null) {
            // we need the reason flags from idp if there is one
            int reasonFlags = -1;
            try {
              IssuingDistributionPoint issuingDP = (IssuingDistributionPoint)nextCrl.getExtension(IssuingDistributionPoint.oid);
              if (issuingDP != null) {
                reasonFlags = issuingDP.getReasonFlags();
              }
            } catch (X509ExtensionInitException ex) {
              throw new PKIException("Error when trying to read Issuing distribution " +
                                     "point extension of supplemental crl.", null, getClass().getName()+":8");
            }
            
            try {
              Name issuerDN = (Name)nextCrl.getIssuerDN();
              String crlSourceKey = NameUtils.getNormalizedName(issuerDN);
              // The key is the normalized issuer name followed by the reason flags. For example,
              // reason flags 3 append "3" and no IDP appends "-1", so partitioned CRLs from one
              // issuer do not collide.
              crlSourceKey+=reasonFlags;
              MemoryCRLRevocationSource crlSrc = (MemoryCRLRevocationSource)crlSources.get(crlSourceKey);
              // Passing the same CRL twice only logs a warning. Two different CRLs under the same
              // key are contradictory and cause an error.
              if (crlSrc != null) {
                // there already is a crl for this issuer, so the CRLs must be identical
                if (!crlSrc.getCRL().equals(nextCrl)) {
                  String errMessage = "Two different supplemental CRLs for same issuer and reason code (issuer: "+issuerDN+", reason code: "+reasonFlags+").";
                  throw new PKIException(errMessage, null, getClass().getName()+":6");
                } 
                log.warn(transId, "Same crl is passed twice in supplemntal crls.", null);
              } else {
                // A memory CRL source holds the given CRL directly. It is marked supplemental so
                // later checks can tell it apart from configured sources.
                crlSrc = (MemoryCRLRevocationSource)RevocationFactory.getInstance(transId).createRevocationSource("pki:dummy", "crl");
                crlSrc.setCRL(nextCrl, transId);
                crlSrc.setIsSupplemental();
                crlSources.put(crlSourceKey, crlSrc);
              }            
            } catch (UtilsException ex) {
              throw new PKIException("Error on normalizing issuer name of supplemental CRL.", ex, getClass().getName()+":4");
            }
          } else {
            log.warn(transId, "Entry number "+ i +" in array \"supplementalCrls\" is null, ignoring ...", null);
          }
        }
        supplSources.setCrlRevocationSources(crlSources);
        log.debug(transId, "Built supplemental CRL revocation sources table. Size: " + crlSources.size(), null);
      }

      if (supplOcspResponses != null) {
        int ocspResponseLength = supplOcspResponses.length;
        Hashtable ocspSources = new Hashtable(ocspResponseLength);
        for (int i=0; i<ocspResponseLength; i++) {
          OCSPResponse nextOcspResp = supplOcspResponses[i];
          if (nextOcspResp != null) {
            // Every response is cast to BasicOCSPResponse. Any other response type causes a
            // ClassCastException here.
            SingleResponse[] singleResponses = ((BasicOCSPResponse)nextOcspResp.getResponse()).getSingleResponses();
            for (int j=0; j<singleResponses.length; j++) {
              ReqCert reqCert = singleResponses[j].getReqCert();
              CertID certID = (CertID)reqCert.getReqCert();
              // OCSP sources are keyed by CertID, so each certificate has at most one supplemental
              // response. Different responses for one CertID, compared by encoding, are rejected.
              OCSPRevocationSource ocspSrc = (OCSPRevocationSource)ocspSources.get(certID);
              if (ocspSrc != null) {
                // there already is a ocsp source for this cert, so the ocsp responses must be identical
                if (!Arrays.equals(ocspSrc.getOCSPResponse().getEncoded(), nextOcspResp.getEncoded())) {
                  String errMessage = "Two different supplemental OCSP responses for the same certificate.";
                  throw new PKIException(errMessage, null, getClass().getName()+":7");
                } 
                log.warn(transId, "Same ocsp response is passed twice in supplemntal ocsp responses.", null);
              } else {
                ocspSrc = (OCSPRevocationSource)RevocationFactory.getInstance(transId).createRevocationSource("pki:dummy", "ocsp");
                ocspSrc.setReqCert(reqCert);
                ocspSrc.setOCSPResponse(nextOcspResp, transId);
                ocspSrc.setIsSupplemental();
                ocspSources.put(certID, ocspSrc);
                // The hash algorithm of each new CertID is recorded, so later lookups can build
                // CertIDs with the same algorithm and match these keys.
                supplSources.addOcspRequestHashAlgorithmId(certID.getHashAlgorithm());
              }
            }
          } else {
            log.warn(transId, "Entry number "+ i +" in array \"supplementalOCSPResponses\" is null, ignoring ...", null);
          }
        }
        supplSources.setOcspRevocationSources(ocspSources);
        log.debug(transId, "Built supplemental OCSP revocation sources table. Size: " + ocspSources.size(), null);
      } // end ocsp responses handling
    }
    return supplSources;
  }
  

  /**
   * Logs a List of CertInfo objects.
   * 
   * @param chain the List of CertInfo objects
   * @param chainNr the number of the chain
   * @param transId the TransactionId used for logging
   */
  protected void logChainCertificates(List chain, int chainNr, TransactionId transId) {
      
    // The chain text is built only at debug level, because fetching each certificate from its
    // CertInfo costs store access.
    if (log.isDebugEnabled()) {
      StringBuffer buf = new StringBuffer("Validating chain number "+chainNr+":");
      int count = 1;
      try {
        for (Iterator it = chain.iterator(); it.hasNext(); count++) {
          CertInfo nextInfo = (CertInfo)it.next();
          X509Certificate nextCert = nextInfo.getCertificate(transId);
          buf.append(Constants.LINE_SEPARATOR);
          buf.append("cert "+count+": ");
          buf.append("srlNr: "+nextCert.getSerialNumber());
          buf.append(", subjectDN: "+nextCert.getSubjectDN());
        }
      
        log.debug(transId, buf.toString(), null);
      } catch (CertInfoStoreException ex) {
        log.debug(transId, "Validating chain number "+chainNr+":", null);        
      }
    }
  }
  

}
