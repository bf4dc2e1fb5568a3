package iaik.pki.pathvalidation;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.Name;
import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.PKIException;
import iaik.pki.PKIModule;
import iaik.pki.RevocationTrustProfileImpl;
import iaik.pki.revocation.CertificateStatusChecker;
import iaik.pki.revocation.RevocationProfile;
import iaik.pki.revocation.RevocationStatus;
import iaik.pki.store.certinfo.CertInfo;
import iaik.pki.store.certinfo.CertInfoStoreException;
import iaik.pki.store.certinfo.CertIssuer;
import iaik.pki.store.revocation.RevocationFactory;
import iaik.pki.store.revocation.RevocationInfo;
import iaik.pki.store.revocation.SupplementalRevocationSources;
import iaik.pki.utils.CertUtil;
import iaik.pki.utils.Constants;
import iaik.pki.utils.NameUtils;
import iaik.pki.utils.UtilsException;
import iaik.utils.CryptoUtils;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.BasicConstraints;
import iaik.x509.extensions.CertificatePolicies;
import iaik.x509.extensions.InhibitAnyPolicy;
import iaik.x509.extensions.KeyUsage;
import iaik.x509.extensions.NameConstraints;
import iaik.x509.extensions.PolicyConstraints;
import iaik.x509.extensions.PolicyMappings;
import iaik.x509.extensions.SubjectAltName;
import iaik.x509.extensions.SubjectKeyIdentifier;

import java.math.BigInteger;
import java.security.PublicKey;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

/**
 * Implementation of the PKIX path validation algorithm (as defined in RFC 3280).
 * 
 * <p>
 * If the system property <code>iaik.pki.pathvalidation.CheckOneCertChainValidity</code>
 * is set to <code>true</code>, a chain consisting only of a trust anchor that is expired
 * or not yet valid is reported as invalid; otherwise such a trust anchor is accepted
 * with a warning.
 */

class BasicPathValidator implements Validator, ValidationStatus {  
  
  /**
   * Name of the system property that switches on the validity check
   * for chains consisting only of a trust anchor.
   * 
   */
  public final static String CHECK_ONE_CERT_CHAIN_VALIDITY_PROPERTY="iaik.pki.pathvalidation.CheckOneCertChainValidity";

  /**
   * If true, a single trust anchor that is not valid at the validation date
   * makes the chain invalid.
   * 
   */
  static boolean checkOneCertChainValidity;
  static {
  	// Only the exact value "true" enables the check; any other value, or no property, leaves it
  	// off.
  	checkOneCertChainValidity = System.getProperty(CHECK_ONE_CERT_CHAIN_VALIDITY_PROPERTY, "false").equals("true");
  }

  /**
   * Standard Logging facility.
   * 
   */
  protected static Log log = LogFactory.getLog("pki");

  /**
   * The configuration to be used to check user certificates.
   * The configuration must be set before this validator can be used.
   * 
   */
  protected ValidationConfiguration configuration;

  /**
   * The profile describing the behavior of this validator.
   * 
   */
  protected ValidationProfile profile;

  /**
   * The valid policy tree
   * as defined in section 6.1.2 (a)
   * 
   */
  protected PolicyTreeNode policyTree;

  /**
   * The index of the certificate being validated.
   * 
   */
  protected int certificateIndex;

  /**
   * The any-policy processing counter
   * as defined in section 6.1.2 (e)
   * 
   */
  protected int inhibitAnyPolicy;

  /**
   * The policy mapping counter
   * as defined in section 6.1.2 (f)
   * the number of certs that can have specified policy mappings.
   * 
   */
  protected int inhibitPolicyMapping;

  /**
   * The require explicit policy processing counter
   * as defined in section 6.1.2 (g)
   * When these hits zero, the certificate MUST carry a policy.
   * 
   */
  protected int requireExplicitPolicy;

  /**
   * The max path length to be checked.
   * 
   */
  protected int maxPathLength;

  /**
   * The path length constraint for the last parsed
   * certificate.
   * 
   */
  protected int pathLenConstraint;
  
  /**
   * Indicates if the basic constraints extenstion was
   * included with the CA boolean set.
   * 
   */
  protected boolean caBooleanSet;

  /**
   * The certificates to be validated
   * 
   */
  protected List certificates;

  /**
   * The certificate status checker used to do revocation checking.
   * 
   */
  protected CertificateStatusChecker statusChecker;

  /**
   * The permitted subtrees
   * 
   */
  protected PermittedSubtrees permittedSubtrees;

  /**
   * The excluded subtrees
   * 
   */
  protected ExcludedSubtrees excludedSubtrees;

  /**
   * Creates a new Validator instance.
   * 
   * @param profile The ValidationProfile describing the functionality of this Validator.
   */
  public BasicPathValidator (ValidationProfile profile) {
    if (profile == null) {
      throw new NullPointerException("null profile not allowed");
    }
    if (profile.getInitialPolicySet() == null) {
      throw new NullPointerException("Initial policy set mustn't be null");
    }
    this.profile = profile;
  }  

  /**
   * Configures the validator. A validator can be configured only once.
   * 
   * @param configuration The configuration to be used.
   * @param transactionId the global transaction id
   * @throws ValidationException if the validator is already configured
   */
  protected synchronized void configure(
    ValidationConfiguration configuration, 
    TransactionId transactionId)
    throws ValidationException
  {
    if (configuration == null) {
      throw new NullPointerException("Valdiation configuration must not be null.");
    }
    // A second configuration is rejected so the settings used by validations already running
    // cannot be swapped.
    if (this.configuration != null) {
      String msg = "Validator is already configured.";
      log.error(transactionId, msg, null);

      throw new ValidationException(msg, null, this.getClass().getName() + ":7");
    }
      
    log.debug(transactionId, "Validator successfully configured.", null);

    this.configuration = configuration;
  }

  /**
   * Sets the status checker to be used for certificate status checks.
   * 
   * @param checker The CertificateStatusChecker to be used for certificate status checks.
   */
  public void setCertificateStatusChecker(CertificateStatusChecker checker){
    if (checker == null){
      throw new NullPointerException("Staus checker must not be set to null");
    }
    this.statusChecker = checker;
  }

  /**
  * As defined in sections 6.1.2 and 6.1.3
  * 
  * @param certificates the certificates to be validated
  * @param transactionId the global TransactionId
  * @throws NullPointerException if certificates is null
  * @throws ValidationException if the the supplied List contains no elements
  */
  protected void initializeState(List certificates, TransactionId transactionId) 
    throws ValidationException
  {
    if (certificates == null) {
      throw new NullPointerException("Can't validate null certpath");
    } else if (certificates.size() == 0) {
      final String msg = "Certificate chain must at least contain one cert";
      log.error(transactionId, msg, null);
      throw new ValidationException ("Can't validate empty chain", null, getClass().getName() + ":1");
    }
    
    // set certs
    this.certificates = certificates;

    // A single-element chain holds only the trust anchor, and no policy, name constraint or path
    // length state is set up for it; validateChain handles that case separately.
    if (certificates.size() > 1) {
      certificateIndex = 0;
      int n = certificates.size() - 1;

      if (profile.getPolicyProcessing()) {
        policyTree = new PolicyTreeNode();

        // Each counter starts at n + 1 (one more than the certificates below the anchor) unless
        // the initial inhibit flag is set, which makes it 0 at once. Example: a chain of 4 entries
        // gives n = 3 and a counter of 4.
        inhibitAnyPolicy = (profile.getInitialAnyPolicyInhibit())
          ? 0 : n + 1; 
        
        inhibitPolicyMapping = (profile.getInitialPolicyMappingInhibit())
          ? 0 : n + 1;
        
        requireExplicitPolicy = (profile.getInitialExplicitPolicy())
          ? 0 : n + 1;
        
        if (log.isDebugEnabled()) {
          StringBuffer sb = new StringBuffer("inhibitAnyPolicy = ");
          sb.append(inhibitAnyPolicy);
          sb.append(Constants.LINE_SEPARATOR);
          sb.append("inhibitPolicyMapping = ");
          sb.append(inhibitPolicyMapping);
          sb.append(Constants.LINE_SEPARATOR);
          sb.append("requireExplicitPolicy = ");
          sb.append(requireExplicitPolicy);
          log.debug(transactionId, sb.toString(), null);
        }
      } else {
        policyTree = null;
      }

      if (profile.getNameConstraintsProcessing()) {
        permittedSubtrees = new PermittedSubtrees();
        excludedSubtrees = new ExcludedSubtrees();
      }

      // The path length allowance starts at n, the number of certificates below the trust anchor,
      // and is lowered by processing steps later.
      maxPathLength = n;
    }
  }
  
  /**
   * Helper implements the behaviour of a standard decrement method,
   * which handles boundary conditions for counter values.
   * 
   * @param counter the counter to be decremented
   * @return the decremented counter (or the unchanged counter, if counter <= 0)
   */
  protected static int decrementIfPositive(int counter) {
    // Counters never go below zero; a zero value means the constraint is already active and stays
    // so.
    return counter > 0 ? (counter - 1) : counter;
  }
  
  /**
   * Verifies whether the signatures in the chain are correct.
   * Consider, for the start index parameter, that the last certificate
   * of the chain is a trust anchor.
   * 
   * @param chain The list of CertInfo elements in the chain to be checked.
   * @param startIndex The index of the issuer to start chain verification with.
   * @param workingKey The working public key of the issuer at the specified index.
   * @param transactionId  the TransactionId already assiciated with the current thread.
   * @return true if the whole chain is ok, false otherwise.
   * @throws CertInfoStoreException if access to certinfo objects fails.
   * @throws ValidationException if parameters are invalid
   */
  protected boolean verifyChainSignatures(List chain, int startIndex, PublicKey workingKey,
    TransactionId transactionId)
    throws CertInfoStoreException, ValidationException {
   
    CertInfo currentElement = null;
    CertIssuer certIssuer = null;
    
    // The iterator starts just after startIndex so the first previous() returns the issuer at
    // startIndex and the loop walks toward index 0, the end-entity side.
    ListIterator it = chain.listIterator(startIndex+1);
    certIssuer = (CertIssuer)it.previous();
    while (it.hasPrevious()){
      currentElement = (CertInfo)it.previous();
      if (!this.verifyIssuerLink(currentElement,currentElement.isSelfIssued(), certIssuer, workingKey, transactionId)){
        return false;
      }
      // Each verified certificate's key becomes the working key for its successor, derived with
      // the current working key so inherited parameters carry down the chain.
      workingKey = WorkingKeyUtil.deriveWorkingKey(currentElement.getCertificate(transactionId).getPublicKey(), workingKey, transactionId);
      // The issuer is only advanced while a successor exists, so the last certificate is never
      // used as an issuer.
      if (it.hasPrevious()){
        certIssuer = (CertIssuer)currentElement;
      }
    }
    return true;
  }

  /**
   * Helper converts the elements of a given List from type CertInfo to type X509Certificate and
   * skips all those elements whose certificate cannot be retrieved.
   *
   * @param chainCertInfos the list to be copied to the result List
   * @param transactionId the global transactionId
   * @return a List containing the certificates of the elements in chain
   */
  protected List collectCertificates(List chainCertInfos, TransactionId transactionId) {
    if (chainCertInfos == null) {
      return new ArrayList();
    }

    List chain = new ArrayList();
    CertInfo certInfo;
    ListIterator it = chainCertInfos.listIterator();

    while (it.hasNext()) {
      certInfo = (CertInfo)it.next();
      // A certificate that cannot be loaded is logged and left out, so the returned list can be
      // shorter than the input.
      try {
        chain.add(certInfo.getCertificate(transactionId));
      } catch (CertInfoStoreException e) {
        log.error(transactionId, "Cannot get certificate out of certinfo", e);
      }
    }

    return chain;
  }

  /**
   * This method validates a chain of certificates according to RFC 3280.
   * The validator must already have been configured.
   * 
   * @param chain the CertInfo elements of the chain to be validated, the trust anchor last
   * @return a ChainValidationResult containing information about the validated chain
   * @throws PKIException if something goes wrong during validation or revocation checking.
   */
  public ValidationResult validateChain(final List chain, 
    final Date validationDate, final PKIModule pkiModule, 
    final RevocationProfile rProfile, final SupplementalRevocationSources supplRevSrcs,
    final boolean containsNoCheckExt, final TransactionId transactionId) 
    throws PKIException
  {
    
    if (this.configuration == null) {
      String msg = "Validator not yet configured";
      log.error(transactionId, msg, null);
      throw new ValidationException(msg, null, this.getClass().getName() + ":2");
    }
    
    initializeState(chain, transactionId);

    Date currentDate = null;
    // The date is supplied by the caller and must not be null; it is only the reference date for
    // validity checks outside chain mode.
    currentDate = validationDate;
    if (currentDate == null) {
      throw new ValidationException(
        "Profile returned null as validation date", 
        null, this.getClass().getName() + ":3");
    }

    log.debug(transactionId, "Validation date: " + currentDate, null);
    
    String chainingMode = null; 
    PublicKey workingKey = null;

    // extension OIDs of the current certificate not yet handled
    Set extensionOids = null;

    /* RFC 3280 section 6.1.1 */
    if (chain.size() == 1) {
      CertInfo trustAnchorCertInfo = (CertInfo)chain.get(0);
      X509Certificate trustedCert = trustAnchorCertInfo.getCertificate(transactionId);
      chainingMode = configuration.getChainingMode(trustedCert);
      log.info(transactionId, 
        "Only one element (\"" + trustedCert.getSubjectDN() + "\") in the chain.", 
        null);
         
      /* do not check revocation status of trust anchor */
      if (profile.getRevocationChecking()) {
        log.info(transactionId, "Don't perform revocation checking for trust anchor", null);
      }
        
      int validityStatus = checkValidityAt(trustedCert, currentDate, transactionId);
      
      if ( checkOneCertChainValidity
        && validityStatus != 0) {
        
        log.info(transactionId, "certificate not valid at " + currentDate, null);
        ChainValidationResult output = new ChainValidationResult(
          "INVALID",
          ((CertInfo)chain.get(0)).getCertificate(transactionId).getPublicKey(),
          null,
          chainingMode,
          collectCertificates(chain, transactionId)
        );
        if (validityStatus == -1) {
          output.setReason("CERTIFICATE EXPIRED");
        /* must be other, since validityStatus != 0 */
        } else {
          output.setReason("CERTIFICATE NOT YET VALID");
        }
        return (output);        
      } else if (validityStatus != 0) {
          if (validityStatus == -1) {
            log.warn(transactionId, "Certificate not valid (expired) at " + currentDate + 
              ". Accepting anyway, because it is a trust anchor.", null);           
          } else {
            log.warn(transactionId, "Certificate not yet valid at " + currentDate + 
              ". Accepting anyway, because it is a trust anchor.", null);
        }
      }
      
      return new ChainValidationResult(
        "VALID",
        ((CertInfo)chain.get(0)).getCertificate(transactionId).getPublicKey(),
        null, 
        chainingMode,
        collectCertificates(chain, transactionId)
      );
    }
    
    // the trust anchor is the last element of the list

    int n = chain.size() - 1;

    log.debug(transactionId, "chain.size(): " + chain.size(), null);

    // The iterator is placed after the last element so it runs backwards from the trust anchor to
    // the end-entity certificate at index 0.
    ListIterator it = chain.listIterator(n + 1);
    CertInfo issuerCertInfo = (CertInfo)it.previous();
    if (log.isDebugEnabled()) {
      log.debug(transactionId, "trust anchor " + issuerCertInfo.getCertificate(transactionId), null);
    }
    
    X509Certificate cert = issuerCertInfo.getCertificate(transactionId);
    chainingMode = configuration.getChainingMode(cert);

    if (!ChainingModes.ALL.contains(chainingMode)) {
      String msg = "Invalid chaining mode: " + chainingMode;
      throw new ValidationException(msg, null, this.getClass().getName() + ":4");
    } else {
      log.debug(transactionId, "Using chaining mode: " + chainingMode, null);
    }
            
    // In chain mode the anchor is checked at the notBefore date of the certificate it issued
    // rather than at the validation date; the peek is undone by it.next() so the main loop starts
    // at that certificate.
    if (chainingMode.equals(ChainingModes.CHAIN) && it.hasPrevious()) {
      
      // check the trust anchor's validity at the issuing date of the next certificate
      CertInfo certInfo = (CertInfo)it.previous();
      Date issuingDate = getIssuingDate(certInfo.getCertificate(transactionId), transactionId);
                
      int validityStatus = checkValidityAt(cert, issuingDate, transactionId);
      
      if (validityStatus != 0){        
        log.info(transactionId, "TrustAnchor not valid at " + issuingDate, null);
        ChainValidationResult output = new ChainValidationResult("INVALID", null, null,
            chainingMode, collectCertificates(chain, transactionId));
        // set certIndex (index of certificate at "fault")        
        output.setCertIndex(n);
        if (validityStatus == -1) {
          output.setReason("CERTIFICATE EXPIRED");
        } else { /* must be other, since validityStatus != 0 */
          output.setReason("CERTIFICATE NOT YET VALID");
        }
        
        return (output);        
      }
      
      it.next();
    }
    
      // set up working public key
    workingKey = WorkingKeyUtil.getTrustAnchorKey(cert, this.configuration, transactionId);


    // prepare variables for RevocationInfo collection
    RevocationInfo currentRevInfo = null;
    List revInfoList = new ArrayList();

    // The anchor's revocation info is only collected if the factory returns one; it is never
    // checked for revocation.
    currentRevInfo = RevocationFactory.getInstance(transactionId).createRevocationInfo(cert, Collections.EMPTY_LIST);
    if (currentRevInfo != null){
      revInfoList.add(RevocationFactory.getInstance(transactionId).createRevocationInfo(cert, Collections.EMPTY_LIST));
    }

    int certNo =  chain.size();

    boolean selfIssued;

    // now check the rest of the chain step by step
    while(true) {

      // After a single-element chain returns early, the iterator always has a predecessor on
      // entry, so this error only guards against a list changing underneath.
      if (!it.hasPrevious()) {
        throw new ValidationException("Validation error, maybe got chain with 0 elements", null,
          this.getClass().getName() + ":6");
      }

      /*
      ** RFC 3280 section 6.1.3 (a) */

      CertInfo currentCertInfo = (CertInfo)it.previous();  
      certificateIndex++;
      // certNo runs from chain.size() - 1 down to 1 and equals the list index of the current
      // certificate's issuer. Example: a chain of 3 gives 2 for the intermediate, then 1 for the
      // end entity.
      certNo--; /* certNo = chain.size() - certificateIndex, maps one 
                   to one from last cert to first cert */
      cert = currentCertInfo.getCertificate(transactionId);

      if (log.isDebugEnabled()) {
        log.debug(transactionId, "current certificate: " + cert, null);
      }
      
      selfIssued = currentCertInfo.isSelfIssued();

      log.debug(transactionId, "selfIssued: " + selfIssued, null);

      /* In chain mode the validity of the certificate is checked at the
         issuing date of the next certificate (if there is one). The next
         CertInfo is only peeked at, so it.next() resets the iterator. */

      Date checkValidityDate = currentDate;
      // In chain mode each certificate is checked at the notBefore date of the next certificate it
      // issued; the end-entity certificate has none and keeps the validation date.
      if (chainingMode.equals(ChainingModes.CHAIN)) {
        if (it.hasPrevious()) {
          checkValidityDate = getIssuingDate(
            ((CertInfo)it.previous()).getCertificate(transactionId), 
            transactionId);
          it.next();
        }
      }

      /* check validity */
      int validityStatus = checkValidityAt(cert, checkValidityDate, transactionId);
      
      // if certificate is not valid, give up
      if (validityStatus != 0) {
          
        ChainValidationResult output = new ChainValidationResult("INVALID",
                currentCertInfo.getCertificate(transactionId).getPublicKey(), null, chainingMode,
                collectCertificates(chain, transactionId));
           
        if (validityStatus == 1) {
          log.warn(transactionId, "Certificate not yet valid", null);
          output.setReason("CERTIFICATE NOT YET VALID");          
        }
        
        if (validityStatus == -1) {          
          log.warn(transactionId, "Certificate expired", null);
          output.setReason("CERTIFICATE EXPIRED");          
        }

        // set certIndex (index of certificate at "fault")        
        output.setCertIndex(certNo);
        output.setRevocationInfos(revInfoList);
        
        return output;
      }

      /*
      ** RFC 3280 section 6.1.3 (a) (1) */

      if (log.isDebugEnabled()) {
        log.debug(transactionId, "verifying the signature with the issuer: "
          + issuerCertInfo.getCertificate(transactionId), null);
      }
      
      /* issuerCertInfo holds the issuer of the current certificate */
      if (!verifyIssuerLink(currentCertInfo, selfIssued, (CertIssuer)issuerCertInfo, workingKey, transactionId)) {
        log.info(transactionId, "Signature error: chain invalid.", null);
        ChainValidationResult output = new ChainValidationResult("INVALID",
                null, null, chainingMode, collectCertificates(chain, transactionId));
        output.setCertIndex(certNo);
        output.setReason("CHAINING");
        output.setRevocationInfos(revInfoList);

        return output;
      }

      // check if 'BasicConstraints extension' is included and the CA is true
      caBooleanSet = false;
      pathLenConstraint = -1;
      try {
        BasicConstraints basicC = (BasicConstraints)cert.getExtension(ObjectID.getObjectID(BasicConstraints.oid.getID()));
        if (basicC != null){
          caBooleanSet = basicC.ca();
          if (caBooleanSet){
            pathLenConstraint = basicC.getPathLenConstraint();
          }
        }
      } catch (X509ExtensionInitException ex){
        caBooleanSet = false;
        pathLenConstraint = -1;
      }

      /* RFC 3280 section 6.1.3 (a) (3) */
      if (profile.getRevocationChecking()){

        // do not check the status of the last certificate if it contains the "NoCheck" extension
        if (containsNoCheckExt && !it.hasPrevious()){
          if (log.isDebugEnabled()){
            log.debug(transactionId, "Do not check status of certificate - \"NoCheck\" extension is included.", null);
          }
        }
        else{

          try {
            RevocationTrustProfileImpl rTProfile = new RevocationTrustProfileImpl(
              issuerCertInfo, workingKey, pkiModule
            );
            
            RevocationStatus revocationStatus = 
              this.statusChecker.getCertificateStatus(
                cert, caBooleanSet, issuerCertInfo.getCertificate(transactionId),
                workingKey,
                checkValidityDate, chainingMode, supplRevSrcs, rTProfile, rProfile,
                transactionId
              );

            // Revocation infos are collected without duplicates across all certificates and
            // returned with every later result.
            Collection revInfos = revocationStatus.getRevocationInfoList();
              // collect the revocation infos
              if (revInfos != null){
                Iterator itRevInf = revInfos.iterator();
                RevocationInfo curRevInf = null;
                while (itRevInf.hasNext()){
                  curRevInf = (RevocationInfo) itRevInf.next();
                  if (!revInfoList.contains(curRevInf)){
                    revInfoList.add(curRevInf);
                  }
                }
              }
             
              if (log.isDebugEnabled()) log.debug(transactionId, "Certificate status: " + revocationStatus, null);

            if (!revocationStatus.getStatusCode().equals("Valid")) {

              log.info(transactionId, "Certificate revocation check failed " + 
                revocationStatus.getStatusCode(), null);
              ChainValidationResult output =
                new ChainValidationResult(
                    "INVALID",
                    null, null, chainingMode,
                    collectCertificates(chain, transactionId)
                );

              output.setCertIndex(certNo);

              /* verify whether the signatures in the chain are correct, i.e. 
                 check if the cases, where revocation status could not be determined 
                 because of a broken chain, are caught correctly. */              
              if (verifyChainSignatures(chain, certNo, workingKey, transactionId)) {
                output.setReason("REVOCATION");
                output.setRevocationStatus(revocationStatus);
              } else {
                output.setReason("CHAINING");
              }

              output.setRevocationInfos(revInfoList);

              return output;
            }
          } catch (Exception e) {
            log.info(transactionId, "Certificate status checking failed", e);
            throw new ValidationException("Certificate status checking failed", e, this.getClass().getName()+":5");
          }
        }
      }

      /* 
       * update the working public key
       */
      
      PublicKey previousWorkingKey = workingKey;

      PublicKey certPublicKey = currentCertInfo.getCertificate(transactionId).getPublicKey();
      if (log.isDebugEnabled()) log.debug(transactionId, "new working key: " + certPublicKey.toString(), null);

      workingKey = WorkingKeyUtil.deriveWorkingKey(certPublicKey, previousWorkingKey, transactionId);

      // the current certificate is the issuer of the next one
      issuerCertInfo = currentCertInfo;

      log.debug(transactionId, "checking extensions", null);

      // Every extension handled below is removed from this set; whatever remains is given to the
      // generic handler, so each extension is processed once.
      extensionOids = new HashSet();
      Set tmpExtOids = cert.getCriticalExtensionOIDs();
      if (tmpExtOids != null) {
        extensionOids.addAll(tmpExtOids);
        log.debug(transactionId, tmpExtOids.size() + " critical extensions found", null);
      } else {
        log.debug(transactionId, "no critical extensions found", null);
      }
      tmpExtOids = cert.getNonCriticalExtensionOIDs();
      if (tmpExtOids != null){
        extensionOids.addAll(tmpExtOids);
        log.debug(transactionId, tmpExtOids.size() + " non critical extensions found", null);
      } else {
        log.debug(transactionId, "no non critical extensions found", null);
      }

      log.debug(transactionId, "handling extensions", null);
      if (profile.getNameConstraintsProcessing()) {
        // process SubjectAltName unless the cert is self-issued and not the last one
        if (!selfIssued || !it.hasPrevious()) {
          if (!processExtension(SubjectAltName.oid, cert,
            extensionOids, transactionId
          )) {
            
            ChainValidationResult output = 
              new ChainValidationResult("INVALID",
                  null, null, chainingMode, collectCertificates(chain, transactionId));
            output.setCertIndex(certNo);
            output.setReason("EXTENSIONS");
            output.setRevocationInfos(revInfoList);
   
            return output;
          }
        }
      } else {
        extensionOids.remove(SubjectAltName.oid.getID());
      }
      
      if (profile.getPolicyProcessing()){
        if (!processExtension(CertificatePolicies.oid, cert, extensionOids, transactionId))
        {
          
          ChainValidationResult output = 
            new ChainValidationResult("INVALID",
                null, null, chainingMode, collectCertificates(chain, transactionId));
          output.setCertIndex(certNo);
          output.setReason("EXTENSIONS");
          output.setRevocationInfos(revInfoList);
   
          return output;
        }
      } else {
        extensionOids.remove(CertificatePolicies.oid.getID());
      }

      //if last cert
      if (!it.hasPrevious()) {
        break;
      }

      /* RFC 3280 section 6.1.4 */
      if (profile.getPolicyProcessing()){
        if (!processExtension(PolicyMappings.oid, cert, extensionOids, transactionId))
        {

          ChainValidationResult output = 
            new ChainValidationResult("INVALID",
                null, null, chainingMode, collectCertificates(chain, transactionId));
          output.setCertIndex(certNo);
          output.setReason("EXTENSIONS");
          output.setRevocationInfos(revInfoList);
          
          return output;
        }
      } else {
        extensionOids.remove(PolicyMappings.oid.getID());
      }

      /* The counters are only decremented for certificates that are not self-issued. */

      if (profile.getPolicyProcessing()) {
        // Self-issued certificates do not consume the policy counters.
        if (!selfIssued){
          requireExplicitPolicy = decrementIfPositive(requireExplicitPolicy);
          inhibitPolicyMapping = decrementIfPositive(inhibitPolicyMapping);
          inhibitAnyPolicy = decrementIfPositive(inhibitAnyPolicy);

          if (log.isDebugEnabled()) {
            StringBuffer sb = new StringBuffer("Updating policy varaibles:");
            sb.append(Constants.LINE_SEPARATOR);
            sb.append("requireExplicitPolicy  = ");
            sb.append(requireExplicitPolicy);
            sb.append(Constants.LINE_SEPARATOR);
            sb.append("inhibitPolicyMapping   = ");
            sb.append(inhibitPolicyMapping);
            sb.append(Constants.LINE_SEPARATOR);
            sb.append("inhibitAnyPolicy       = ");
            sb.append(inhibitAnyPolicy);
            log.debug(transactionId, sb.toString(), null);
          }
        }

        if (!processExtension(PolicyConstraints.oid, cert, extensionOids, transactionId))
        {
          
          ChainValidationResult output = 
            new ChainValidationResult("INVALID",
                null, null, chainingMode, collectCertificates(chain, transactionId));
          output.setCertIndex(certNo);
          output.setReason("EXTENSIONS");
          output.setRevocationInfos(revInfoList);
          
          return output;
        }

        if (!processExtension(InhibitAnyPolicy.oid, cert, extensionOids, transactionId))
        {
          
          ChainValidationResult output = 
            new ChainValidationResult("INVALID",
                null, null, chainingMode, collectCertificates(chain, transactionId));
          output.setCertIndex(certNo);
          output.setReason("EXTENSIONS");
          output.setRevocationInfos(revInfoList);
          
          return output;
        }
      } else {
        extensionOids.remove(PolicyConstraints.oid.getID());
        extensionOids.remove(InhibitAnyPolicy.oid.getID());
      }

      if (profile.getNameConstraintsProcessing()) {
        if (!processExtension(NameConstraints.oid, cert, extensionOids, transactionId))
        {
          
          ChainValidationResult output = 
            new ChainValidationResult("INVALID",
                null, null, chainingMode, collectCertificates(chain, transactionId));
          output.setCertIndex(certNo);
          output.setReason("EXTENSIONS");
          output.setRevocationInfos(revInfoList);
          
          return output;
        }
      } else {
        extensionOids.remove(NameConstraints.oid.getID());
      }

      /* updating maxPathLength */
      
      log.debug(transactionId, "maxPathLength = " + maxPathLength, null);

      if (!selfIssued) {
        // The post-decrement tests the value before lowering it; a zero allowance rejects the
        // chain, and self-issued certificates do not count against it.
        if (maxPathLength-- <= 0) {
          log.debug(transactionId, "Path length constraint violation: ", null);
          ChainValidationResult output = 
            new ChainValidationResult("INVALID",
                null, null, chainingMode, collectCertificates(chain, transactionId));
          output.setCertIndex(certNo);
          output.setReason("EXTENSIONS");
          output.setRevocationInfos(revInfoList);
          
          return output;
        } else {
          log.debug(transactionId, "maxPathLength decremented (new value is " + maxPathLength + ")", null);
        }
      }

      /* BasicConstraint handling */
      if (!processExtension(BasicConstraints.oid, cert, 
        extensionOids, transactionId))
      {
        
        ChainValidationResult output = 
          new ChainValidationResult("INVALID",
              null, null, chainingMode, collectCertificates(chain, transactionId));
        output.setCertIndex(certNo);
        output.setReason("EXTENSIONS");
        output.setRevocationInfos(revInfoList);
        
        return output;
      }

      if (!processExtension(KeyUsage.oid, cert, extensionOids, transactionId)) {
        
        ChainValidationResult output = 
          new ChainValidationResult("INVALID",
              null, null, chainingMode, collectCertificates(chain, transactionId));
        output.setCertIndex(certNo);
        output.setReason("EXTENSIONS");
        output.setRevocationInfos(revInfoList);
        
        return output;
      }      

      // Process the remaining extensions and fail if a handler returns false

      for (Iterator extIt = extensionOids.iterator(); extIt.hasNext();) {
        String nextExtension = (String) extIt.next();
        log.debug(transactionId, "Processing " +
          ObjectID.getObjectID(nextExtension).getName() + " extension", null);
        if (!ExtensionHandler.handleExtension(nextExtension, this, cert, transactionId)) {
          
          ChainValidationResult output = 
            new ChainValidationResult("INVALID",
                null, null, chainingMode, collectCertificates(chain, transactionId));
          output.setCertIndex(certNo);
          output.setReason("EXTENSIONS");
          output.setRevocationInfos(revInfoList);
          
          return output;
        }
      }
    } /* main loop over chain */

    log.debug(transactionId, " -------------------- WRAP UP --------------------", null);

    /* RFC 3280 section 6.1.5 wrap up */

    if (profile.getPolicyProcessing()) {
      /* RFC 3280 section 6.1.5 (a) */
      if (!selfIssued){
        requireExplicitPolicy = decrementIfPositive(requireExplicitPolicy);
        log.debug(transactionId, "requireExplicitPolicy (final value) = " + requireExplicitPolicy, null);
      }
      // RFC 3280 section 6.1.5 (b)
      if (!processExtension(PolicyConstraints.oid, cert, extensionOids, transactionId))
      {
        
        ChainValidationResult output = 
          new ChainValidationResult("INVALID",
              null, null, chainingMode, collectCertificates(chain, transactionId));
        output.setCertIndex(certNo);
        output.setReason("EXTENSIONS");
        output.setRevocationInfos(revInfoList);
        
        return output;
      }

      /* Intersect the valid policy tree with the user initial policy set,
         unless the initial policy set is the special value any-policy. */
      Set initialPolicySet = profile.getInitialPolicySet();
      
      if (policyTree != null && !initialPolicySet.isEmpty()) {
        log.debug(transactionId, "Calculating intesection of the valid policy tree " +
            "and the user initial policy set", null);
        
        if (log.isDebugEnabled()) {
          log.debug(transactionId, 
            "User initial policy set(): "
             + initialPolicySet, null);
        }

        // A user initial policy set holding only any-policy means no intersection is needed, so
        // the tree is kept as it stands; any other set prunes leaves whose policy is neither
        // any-policy nor in the set.
        if (initialPolicySet.size() != 1
          || !initialPolicySet.contains(PolicyTreeNode.ANY_POLICY)) {

          Set validPolicies = new HashSet();
          for (Iterator ip = policyTree.getValidPolicyNodeSet().iterator(); ip.hasNext();) {
            PolicyTreeNode prunable = (PolicyTreeNode) ip.next();
            
            String oid = prunable.getValidPolicy();
            validPolicies.add(oid);
            
            if (!oid.equals(PolicyTreeNode.ANY_POLICY)
              && !initialPolicySet.contains(oid)) {
                PolicyTreeNode parent = (PolicyTreeNode)prunable.getParent();
                // A leaf without a parent is the root itself, so removing it empties the whole
                // tree; the loop stops because no nodes are left to examine.
                if (parent == null) {
                  policyTree = null;
                  break;
                }                                   
                parent.removeChild(prunable);
            }
          }

          if (policyTree != null) {
            // at this point there should only be one (or zero)
            // valid policy with valid policy any-policy

            loop: for (Iterator ip = policyTree.getNodesAtDepth(n).iterator(); ip.hasNext(); ) {

              PolicyTreeNode next = (PolicyTreeNode)ip.next();
              
              if (next.getValidPolicy().equals(PolicyTreeNode.ANY_POLICY)) {

                PolicyTreeNode anyPolicyNode = next;                                      
                PolicyTreeNode anyPolicyNodeParent = (PolicyTreeNode)anyPolicyNode.getParent();
                boolean critical = anyPolicyNode.isCritical();
                HashSet qualifiers = new HashSet(anyPolicyNode.getPolicyQualifiers());

                // replace the any-policy node by nodes for the initial policies not yet in the tree;
                // this modifies the tree, so the iterator is left immediately afterwards
                for (Iterator initIt = initialPolicySet.iterator(); initIt.hasNext();) {
                  String nextInitPolicy = (String)initIt.next();
                  if (!validPolicies.contains(nextInitPolicy)) {
                    anyPolicyNodeParent.addChild(
                      nextInitPolicy,
                      qualifiers,
                      critical);
                  }
                }
                
                anyPolicyNodeParent.removeChild(anyPolicyNode);

                // Adding and removing children changes the node list being iterated, so the loop
                // is left at once; at most one any-policy node is expected at depth n.
                break loop;
              }              
            }
          }                               
        }

        // The tree is pruned at depth n-1 so that branches which lost their leaf during the
        // intersection above disappear; if it becomes empty, policyTree is null here and the
        // explicit-policy check below rejects the chain when requireExplicitPolicy reached zero.
        policyTree = policyTree.prune(n-1);

        if (log.isDebugEnabled()) {
            StringBuffer sb = new StringBuffer("Policy tree intersected with initial user policy set:");
            sb.append(Constants.LINE_SEPARATOR);
            sb.append(policyTree);
            log.debug(transactionId, sb.toString(), null);
        }
      }            

      /* RFC 3280 section 6.1.5 (g) */

      if (requireExplicitPolicy == 0 && policyTree == null) {
        log.info(transactionId, "No explicit policy", null);

        ChainValidationResult output = 
          new ChainValidationResult("INVALID",
              null, null, chainingMode, collectCertificates(chain, transactionId));
        output.setCertIndex(certNo);
        output.setReason("EXTENSIONS");
        output.setRevocationInfos(revInfoList);
        
        return output;
      }

      if (policyTree != null) {
        policyTree.cleanUp();
      }

    } else {
      extensionOids.remove(PolicyConstraints.oid.getID());
      extensionOids.remove(PolicyMappings.oid.getID());
      extensionOids.remove(InhibitAnyPolicy.oid.getID());
    } /* if policyProcessing */

    /* process the remaining extensions of the last certificate */

    Iterator tmpExtIt = extensionOids.iterator();
    while (tmpExtIt.hasNext()) {
      String nextExtension = (String)tmpExtIt.next();
      log.debug(transactionId, "Processing " +
        ObjectID.getObjectID(nextExtension).getName() + " extension", null);
      if (!ExtensionHandler.handleExtension(nextExtension, this, cert, 
        transactionId)) {

        ChainValidationResult output = 
          new ChainValidationResult("INVALID",
              null, null, chainingMode, collectCertificates(chain, transactionId));
        output.setReason("EXTENSIONS");
        output.setCertIndex(certNo);
        output.setRevocationInfos(revInfoList);
        
        return output;
      }
    }
    ChainValidationResult output = 
      new ChainValidationResult( "VALID",
      workingKey, policyTree, chainingMode, collectCertificates(chain, transactionId) );
    output.setRevocationInfos(revInfoList);
    
    return output;
  }

  /**
   * Verifies whether certIssuer has issued certInfo. The issuer status is
   * used to skip checks already done: -1 rejected, 0 not yet checked, 1 names
   * checked, 2 key identifiers checked, 3 signature verified.
   * On success the issuer is added to certInfo.
   *
   * @param certInfo is the certificate the issuer of which has to be verified
   * @param selfIssued is true if certInfo is self-issued
   * @param certIssuer is the issuer to be verified
   * @param workingKey is a working public key to be used for verification instead of the
   * public key of the issuer certificate, or null to use the issuer certificate's key
   * @param transactionId the global transaction id
   * @return true if certIssuer has issued certInfo, false otherwise
   * @throws ValidationException if the certificate names cannot be compared
   */
  protected boolean verifyIssuerLink(CertInfo certInfo, 
                                     boolean selfIssued, 
                                     CertIssuer certIssuer, 
                                     PublicKey workingKey,
                                     TransactionId transactionId)
    throws ValidationException
  {
    // The status is kept on the issuer object and shared across calls, so an issuer rejected once
    // (-1) or fully verified once (3) is answered without repeating name, key identifier or
    // signature checks.
    int certIssuerStatus = certIssuer.getStatus();

    // issuer already rejected
    if (certIssuerStatus == -1) {
      return false;
    }

    // issuer already verified
    if (certIssuerStatus == 3) {
      return true;
    }

    try {
      X509Certificate child = certInfo.getCertificate(transactionId);
      X509Certificate issuer = certIssuer.getCertificate(transactionId);

      // name chaining not yet checked
      if (certIssuerStatus == 0) {
      
        try {
          if(!CertUtil.checkPKIXChainNaming(issuer, child)) {
            certIssuer.setStatus(-1);
            log.debug(transactionId, 
                      "Chaining invalid, issuerDN of subject cert " + 
                      "does not match subjectDN of issuer cert.", null);
            return false;
          }
          certIssuer.setStatus(1);
        } catch (iaik.pki.utils.UtilsException e) {
          throw new ValidationException("Error comparing certificate names.", e, this.getClass().getName() + ":");
        }
      }
     
      /* RFC 3280 section 4.2.1.1 and RFC 3280 section 4.2.1.2 */
      if (certIssuerStatus != 2) {
      
        log.debug(transactionId, "Checking key id.", null);

        try{
          AuthorityKeyIdentifier aKeyIdentExt = 
            (AuthorityKeyIdentifier)child.getExtension(AuthorityKeyIdentifier.oid);
          
          if (aKeyIdentExt == null){
            // the extension may only be missing in self-issued certs
            if (!selfIssued){
              certIssuer.setStatus(-1);
              log.debug(transactionId 
                , "Cert chaining invalid, no AuthorityKeyidentifier included."
                , null);
              return false;
            }
          } else {
            byte[] keyIdentBytes = aKeyIdentExt.getKeyIdentifier();
            // Without a key identifier the link is tied by issuer name plus serial number; both
            // must be present, and exactly one directory name is accepted.
            if (keyIdentBytes == null) {
              // when KeyIdentifier is not present, then compare
              // Distinguished Name and SerialNumber
              GeneralName[] generalNames = (aKeyIdentExt.getAuthorityCertIssuer() == null) ? null :
                aKeyIdentExt.getAuthorityCertIssuer().getNames(GeneralName.directoryName);
              if (generalNames == null) {
                log.debug(transactionId, 
                          "Neither a KeyIdentifier nor a AuthorityCertIssuer included " + 
                          "in AuthorityKeyIdentifier extension.", 
                          null);
                certIssuer.setStatus(-1);
                return false;
              }
              if (generalNames.length != 1) {
                log.debug(transactionId, 
                          "More than one Directory Name included " +
                          "in AuthorityCertIssuer of AuthorityKeyIdentifier extension.", 
                          null);
                certIssuer.setStatus(-1);
                return false;
              }

              try{
                Name authorityCertIssuerDN = (Name)generalNames[0].getName();
                // The names are normalized before comparing, so differences in encoding or case
                // that normalization removes do not break the match.
                if (!NameUtils.getNormalizedName(authorityCertIssuerDN).equals(
                    NameUtils.getNormalizedName((Name)issuer.getIssuerDN()))) 
                {
                  log.debug(transactionId, 
                            "AuthorityCertIssuer in AuthorityKeyIdentifier of certificate " +
                            "does not match IssuerDN of issuer certificate.", null);
                  certIssuer.setStatus(-1);
                  return (false);
                }
  
                // compare serial numbers
                BigInteger keyIdentSNum = aKeyIdentExt.getAuthorityCertSerialNumber();
                if (keyIdentSNum == null) {
                  log.debug(transactionId, 
                            "AuthorityCertIssuer but no AuthorityCertSerialNumber included " + 
                            "in AuthorityKeyIdentifier extension.", 
                            null);
                  certIssuer.setStatus(-1);
                  return false;
                }
                if (!keyIdentSNum.equals(issuer.getSerialNumber())) {
                  log.debug(transactionId, 
                            "AuthorityCertSerialNumber in AuthorityKeyIdentifier " +
                            "of certificate does not match serial number of " +
                            "issuer certificate.", null);
                  certIssuer.setStatus(-1);
                  return (false);
                }
                log.debug(transactionId, 
                          "AuthorityCertIssuer and AuthorityCertSerialNumber " + 
                          "in AuthorityKeyIdentifier of certificate " + 
                          "match SubjectDN and serial number of issuer certificate.", 
                          null);
              } catch (ClassCastException cce) {
                // the AuthorityCertIssuer does not contain a DN 
                log.debug(transactionId, "AuthorityCertIssuer in AuthorityKeyIdentifier extension " +
                  "is not a Directory Name.", 
                  null);
                certIssuer.setStatus(-1);
                return (false);
              } catch (UtilsException e) {
                log.debug(transactionId, 
                          "Could not compare AuthorityCertIssuer in AuthorityKeyIdentifier extension " +
                          "of certificate with SubjectDN of issuer certificate.", 
                          null);
                certIssuer.setStatus(-1);
                return (false);
              }
            } else {
              // compare key identifieres 
    
              // first get SubjectKeyIdentifier extension from the issuer cert
              SubjectKeyIdentifier sKeyIdentExt = 
                (SubjectKeyIdentifier) issuer.getExtension(SubjectKeyIdentifier.oid);
              if (sKeyIdentExt == null) {
                log.debug(transactionId, 
                          "Could not compare key identifiers. " +
                          "No SubjectKeyidentifier included in issuer certificate.", 
                          null);
                certIssuer.setStatus(-1);
                return (false);
              }
              
              if (!Arrays.equals(keyIdentBytes, sKeyIdentExt.get())) {                
                certIssuer.setStatus(-1);
                log.debug(transactionId 
                  , "Cert chaining invalid, key identifiers don't match."
                  , null);
                return (false);
              }
            }
          }
        } catch (X509ExtensionInitException e) {
          log.info(transactionId, "CertIssuer: exception parsing extensions", e);
          certIssuer.setStatus(-1);
          return false;
        }        
      }

      /* verify the signature */
      
      try {  
        PublicKey publicKey = issuer.getPublicKey();
        
        // a supplied working key takes precedence over the issuer certificate's key
        if (workingKey != null) {
          publicKey = workingKey;
        }
        
        child.verify(publicKey); 

        // reject different certificates with the same signature
        int sigEqual = CryptoUtils.compareBlock(
          child.getSignature(),
          issuer.getSignature()
        );
    
        if (sigEqual == -1 && !issuer.equals(child)){
          log.info(transactionId,
            "Found two different certificates in the path with the same signature.", null);
          // This return leaves the status unchanged, so a later call for the same issuer repeats
          // the checks instead of reusing a cached result.
          return false;
        }
        // the signature has been verified
        log.debug(transactionId, "Signature successfully verified.", null);
        certIssuer.setStatus(3);
        // The issuer is recorded on the child only after a full successful verification.
        certInfo.addIssuer(certIssuer, transactionId);    
        return true;

      } catch (Exception ex) {
        log.debug(transactionId, "Signature verification failed.", ex);
        certIssuer.setStatus(-1);
        return false;
      }
      
    } catch (CertInfoStoreException cisex) {
      log.error(transactionId, "Can't get certificate", cisex);
      return false;
    }
  }

  /**
   * Helper returns whether the certificate is valid at the given date.
   *
   * @param cert the certificate in question
   * @param date the date of checking
   * @param transactionId the global transaction id
   * @return 0 if the certificate is valid, 1 if it is not yet valid or -1 if it is expired
   * @throws ValidationException declared for subclasses
   */
  protected int checkValidityAt(X509Certificate cert, Date date, TransactionId transactionId)
    throws  ValidationException {
    int validityStatus = 0;
    try {
      log.debug(transactionId, "Checking certificate validity at " + date, null);

      cert.checkValidity(date);
      
    } catch (CertificateNotYetValidException cnyvex) {     
        
      log.debug(transactionId, "Certificate not yet valid ", null);

      validityStatus = 1;

    } catch (CertificateExpiredException ceex) {
      
      log.debug(transactionId, "Certificate expired", null);

      validityStatus = -1;
    }

    return validityStatus;
  }

  /**
   * In chain mode the notBefore date of the certificate 
   * defines the issuing date of the certificate.
   *
   * @param cert the certificate for which the issuing date has to be determined
   * @param transactionId the global transaction id 
   * @return cert.getNotBefore()
   */
  protected Date getIssuingDate(X509Certificate cert, TransactionId transactionId)
  {
    log.debug(transactionId, "Getting issuing date for cert " + cert.getSubjectDN(), null);

    return (cert.getNotBefore());
  }

  /**
   * Helper method to process the passed extension and remove it from the set of
   * extensions still to be handled.
   * 
   * @param oid The ObjectID that identifies the extension to be processed.
   * @param certificate The certificate to get the extension from.
   * @param extensionOIDs a Set of the String ids of the extensions still to be handled
   * @param transactionId the global transaction id
   * @return true if processing was successful, otherwise false.
   * @throws ValidationException is thrown, if handling the specified extensions fails.
   */
  protected boolean processExtension(iaik.asn1.ObjectID oid, X509Certificate certificate,
    Set extensionOIDs, TransactionId transactionId)
    throws ValidationException
  {
    String id = oid.getID();
    boolean result = ExtensionHandler.handleExtension(
      id,
      this,
      certificate,
      transactionId
    );
    extensionOIDs.remove(id);
    return result;
  }

  public boolean isLastCertificate()
  {
    // The index counts from 0 at the trust anchor, so the last certificate is the one at chain
    // size minus one.
    return certificateIndex == certificates.size() - 1;
  }

  public int getMaxPathLength()
  {
    return maxPathLength;
  }

  public void setMaxPathLength(int maxPathLength)
  {
    this.maxPathLength = maxPathLength;
  }
  
  public PolicyNode getPolicyTree()
  {
    return policyTree;
  }

  public void clearPolicyTree()
  {
    policyTree = null;
  }

  public int getRequireExplicitPolicy()
  {
    return requireExplicitPolicy;
  }

  public void setRequireExplicitPolicy(int requireExplicitPolicy)
  {
    this.requireExplicitPolicy = requireExplicitPolicy;
  }

  public int getCertificateIndex()
  {
    return certificateIndex;
  }

  public int getInhibitPolicyMapping()
  {
    return inhibitPolicyMapping;
  }

  public void setInhibitPolicyMapping(int inhibitPolicyMapping)
  {
    this.inhibitPolicyMapping = inhibitPolicyMapping;
  }

  public int getInhibitAnyPolicy()
  {
    return inhibitAnyPolicy;
  }

  public void setInhibitAnyPolicy(int inhibitAnyPolicy)
  {
    this.inhibitAnyPolicy = inhibitAnyPolicy;
  }

  public PermittedSubtrees getPermittedSubtrees() 
  {
    return this.permittedSubtrees;
  }

  public void setPermtittedSubtrees(PermittedSubtrees subtrees)
  {
    this.permittedSubtrees = subtrees;   
  }

  public ExcludedSubtrees getExcludedSubtrees() 
  {
    return this.excludedSubtrees;
  }

  public void setExcludedSubtrees(ExcludedSubtrees subtrees)
  {
    this.excludedSubtrees = subtrees;   
  }

  public boolean isCaBooleanSet(){
    return caBooleanSet;
  }

  public int getPathLenConstraint(){
    return pathLenConstraint;
  }
  
}
