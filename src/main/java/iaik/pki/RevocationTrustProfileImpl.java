package iaik.pki;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.Name;
import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.certretriever.CrlIssuerFinder;
import iaik.pki.pathvalidation.TrustResultImpl;
import iaik.pki.pathvalidation.ValidationResult;
import iaik.pki.pathvalidation.ValidationResultValid;
import iaik.pki.revocation.RevocationTrustProfile;
import iaik.pki.revocation.TrustResult;
import iaik.pki.store.certinfo.CertInfo;
import iaik.pki.store.certinfo.CertInfoStore;
import iaik.pki.store.certinfo.CertInfoStoreException;
import iaik.pki.store.revocation.CRLRevocationSource;
import iaik.pki.store.revocation.OCSPRevocationSource;
import iaik.pki.store.revocation.RevocationSource;
import iaik.pki.store.revocation.RevocationStoreException;
import iaik.pki.store.revocation.SupplementalRevocationSources;
import iaik.pki.utils.CertUtil;
import iaik.pki.utils.NameUtils;
import iaik.pki.utils.UtilsException;
import iaik.utils.CryptoUtils;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.AuthorityInfoAccess;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.ExtendedKeyUsage;
import iaik.x509.extensions.SubjectKeyIdentifier;
import iaik.x509.ocsp.BasicOCSPResponse;
import iaik.x509.ocsp.CertID;

import java.math.BigInteger;
import java.security.PublicKey;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Decides whether the signer of a CRL or OCSP response is trusted for one certificate, and finds
 * issuer certificates of revocation data. Bound to that certificate's issuer and its public key;
 * other signers are validated through the PKIModule, which must be a PKIModuleImpl since it is
 * cast to one.
 */
public class RevocationTrustProfileImpl implements RevocationTrustProfile {

  /**
   * The logger
   */
  protected static Log log_ = LogFactory.getLog("pki");

  /**
   * The crl issuer finder - used to load missing crl issuer
   * certificate(s) using the authority info access extension of the crl.
   */
  protected static CrlIssuerFinder crlIssuerFinder_ = CrlIssuerFinder.getInstance();

  protected final static X509Certificate[] EMPTY_SUPPLEMENT = new X509Certificate[0];
  
  protected final static boolean[] CRL_KEY_USAGE = 
      new boolean[] {false, false, false, 
                     false, false, false, 
                     true, false, false};

  /**
   * The certificate info object of the issuer of the certificate for which
   * revocation data is processed.
   */
  protected CertInfo issuer_;

  /**
   * The public key of the original issuer.
   */
  protected PublicKey publicKey_;
  
  /**
   * The PKI module used to validate issuers of revocation data.
   */
  protected PKIModule pki_;
  
  /**
   * Creates a RevocationTrustProfileImpl.
   * @param issuer the CertInfo object of the issuer of the current
   *  certificate to which this RevocationTrustProfile is applied.
   * @param publicKey the public key of the issuer.
   * @param pki the PKIModule used to validate issuers of revocation data.
   */
  public RevocationTrustProfileImpl(
      CertInfo issuer,
      PublicKey publicKey,
      PKIModule pki) {

    // All three are required; a null fails here rather than at first use during revocation
    // checking.
    if (issuer == null) {
      throw new NullPointerException("issuer mustn't be null");
    }
    
    if (publicKey == null) {
      throw new NullPointerException("public key mustn't be null");
    }
    
    if (pki == null) {
      throw new NullPointerException("pki module mustn't be null");
    }
    
    pki_ = pki;
    issuer_ = issuer;
    publicKey_ = publicKey;
  }

  /**
   * Checks if the keyUsage bits of an X509Certificate match
   * the requirements for crl signing.
   * @param certificate the X509Certificate.
   * @param tId the transaction id
   * @return <code>true</code> if crl signing allowed,
   *  <code>false</code> otherwise.
   */
  protected boolean checkCRLCertificate(
      X509Certificate certificate,
      TransactionId tId) {
    // Index 6 is the cRLSign bit in the X.509 key usage bit order.
    boolean[] keyUsage = certificate.getKeyUsage();

    // A missing extension is accepted only when getVersion() returns 0; any other version without
    // it is rejected.
    if (keyUsage == null) {
      // no key usage extension included
      if (certificate.getVersion() == 0) {
        return true;
      }
      return false;
    }

    if (keyUsage[6] == false) {
      // crl signing bit not set
      return false;
    }
    return true;
  }
  
  /**
   * Checks the extended key usage of an OCSP signer certificate and
   * logs a warning if ocsp signing is not included.
   * @param certificate the X509Certificate.
   * @param tId the transaction id
   * @return always <code>true</code>.
   */
  protected boolean checkOCSPCertificate(
      X509Certificate certificate,
      TransactionId tId) {
    // Never rejects: a missing or unreadable extended key usage only produces a warning, so
    // callers cannot use the result to refuse a responder.
    try {
      ExtendedKeyUsage extendedKeyUsage = 
          (ExtendedKeyUsage)certificate.getExtension(ExtendedKeyUsage.oid);
      
      if (extendedKeyUsage == null) {
        log_.warn(tId, "Extended key usage extension not included in " 
              + "OCSP signer certificate.", null);
      } else {
        ObjectID[] usages = extendedKeyUsage.getKeyPurposeIDs();
        if (usages != null) {
          for (int i=0; i<usages.length; i++) {
            if (usages[i].equals(ExtendedKeyUsage.ocspSigning)) {
              log_.debug(tId, "OCSP signing extended key usage included "
                  + "in OCSP signer certificate.", null);
              return true;
            }
          }
          log_.warn(tId, "OCSP signer certificate does not have "
              + "the ocsp signing extended key usage set.", null);
        } else {
          log_.warn(tId, "OCSP signer certificate does not have "
              + "the ocsp signing extended key usage set.", null);          
        }
      }
    } catch (X509ExtensionInitException iaie) {
      log_.warn(tId, "Cannot get the extended key usage extension "
          + "from ocsp signer certificate.", null);
    }
    
    // no ocsp signing extended key usage - accepted anyway
    return true;
  }

  /**
   * Trusts the signer directly when it is the certificate's own issuer with acceptable key usage.
   * Otherwise the signer is validated through the PKIModule and trusted if valid; with cRLSign
   * missing it is trusted only when it is itself a trust anchor. A PKIException yields a
   * not-trusted result, never a throw.
   */
  public TrustResult isIssuerTrustedToIssueCRL(
      X509Certificate crlIssuer, 
      Date validityDate,
      SupplementalRevocationSources sources,
      TransactionId tId) {
    
    if (crlIssuer == null) {
      throw new NullPointerException("issuer certificate must not be null");
    }

    // is the crl signer the same as the original certificate issuer?
    boolean trustedIssuer = false;
    try {
      // A store error is only logged and leaves trustedIssuer false, so the signer then goes
      // through full validation instead of failing.
      if (crlIssuer.equals(issuer_.getCertificate(tId)))
        trustedIssuer = true;
    } catch (CertInfoStoreException e) {
      log_.warn(tId, "Can't get issuer cert", e);
    }
    
    // perform key usage check
    boolean keyUsageAccepted = false;
    // Java reports version 1 for v1 certificates, which carry no extensions, so there is no key
    // usage to check.
    if (crlIssuer.getVersion() < 2) {
      log_.warn(tId, "V1 CRL issuer certificate, don't perform key usage check", null);
      keyUsageAccepted = true;
    } else {
      keyUsageAccepted = checkCRLCertificate(crlIssuer, tId);
    }
    
    // This shortcut trusts with the issuer key given to the constructor, without validating the
    // signer again.
    if (trustedIssuer && keyUsageAccepted) {
      //
      // We have the same issuer as the main certificate and
      // a valid key usage - TRUST !!!
      //
      return new TrustResultImpl(true, this.publicKey_);
    } else {
      // Try to validate the crl signer
      try {
        // try to validate the crl signer
        PKIResult result = ((PKIModuleImpl)pki_).validateEndEntityCertificate(
            validityDate,
            crlIssuer,
            sources, 
            null, 
            false, 
            true, 
            true,
            tId); 
        
        ValidationResult validationResult = result.getValidationResult();

        // The validation result is null when no chain validated, so the revocation info list is
        // read only if it exists; it is passed on with trusted and untrusted results alike.
        List revocationInfoList = validationResult == null ? null :
          validationResult.getRevocationInfoList();
        
        if (result.isCertificateValid()) {
          ValidationResultValid certResult = (ValidationResultValid)validationResult;

          if (keyUsageAccepted) {
            // Trust !!!
            TrustResultImpl trustResult = 
              new TrustResultImpl(true, certResult.getPublicKey());
            trustResult.setRevocationInfoList(revocationInfoList);
            return trustResult;
          } else {
            // otherwise we check if the crl signer is additionally
            // a trustanchor. In this case we also ACCEPT
            List chain = certResult.getCertificateChain();
            // A chain of one element means the signer is itself a trust anchor, which is enough
            // without cRLSign.
            if (chain.size() == 1) {
              log_.debug(tId, "crlSign bit not set - accepting anyway, "
                  + "because crl signer certificate is a trust anchor", null);
              return new TrustResultImpl(true, certResult.getPublicKey());
            }

            // otherwise don't trust
            log_.info(tId, "CRL signer not trusted to sign crls (crlSign bit not set)", null);
            TrustResultImpl trustResult = new TrustResultImpl(false, null);
            trustResult.setRevocationInfoList(revocationInfoList);
            return trustResult;
          }
        } else {
          // DON'T trust - cert not valid
          TrustResultImpl trustResult = new TrustResultImpl(false, null);
          trustResult.setRevocationInfoList(revocationInfoList);
          return trustResult;
        }
      } catch (PKIException e) {
        // DON'T trust
        log_.info(tId, "Cannot validate crl signer", e);
      }
    }

    // DON'T trust
    return new TrustResultImpl(false, null);
  }
  
  /**
   * Callers get null here, not a not-trusted TrustResult, and must handle that.
   */
  public TrustResult isIssuerTrustedToIssueDeltaCRL(
      X509Certificate deltaCRLIssuer, 
      Date validityDate,
      SupplementalRevocationSources sources,
      TransactionId tId) {
    
    // delta crls are not supported
    return null;
  }
  
  /**
   * The issuer itself is trusted at once with the constructor's key. A responder delegated by the
   * issuer is validated as a two-element chain; any other responder is validated as an end entity.
   * Any valid result is trusted, even when the responder was not issued by the issuer.
   */
  public TrustResult isIssuerTrustedOCSPResponder(
      X509Certificate responderCert,
      Date validationDate,
      SupplementalRevocationSources sources,
      boolean containsNoCheckExt,
      TransactionId tId) {

    if (responderCert == null) {
      throw new NullPointerException("OCSP responder must not be null");
    }

    // Check if the responder equals the original certificate
    // issuer or is a responder delegated by it.
    boolean delegatedResponder = false;
    X509Certificate issuerCert = null;
    try {
      issuerCert = this.issuer_.getCertificate(tId);
      if (responderCert.equals(issuerCert)) {
        log_.debug(tId, "Directly signed OCSP response.", null);
        return new TrustResultImpl(true, this.publicKey_);
      } else {
        try {
          // The responder's issuer DN must equal the issuer's subject DN, and CertUtil.checkIssuer
          // must also pass, before the responder counts as delegated.
          String responderDN = NameUtils.getNormalizedName((Name)responderCert.getIssuerDN());
          String certDN = NameUtils.getNormalizedName((Name)issuerCert.getSubjectDN());

          if (responderDN.equals(certDN) == true) {
            if (CertUtil.checkIssuer(issuerCert, responderCert, false, validationDate, tId) == true) {
              log_.debug(tId, "Delegated OCSP responder.", null);
              delegatedResponder = true;
            }
          }
        } catch (UtilsException e) {
          // cannot normalize at least one DN
          if (CertUtil.checkIssuer(issuerCert, responderCert, false, validationDate, tId) == true) {
            // Reached only when a DN could not be normalized; CertUtil.checkIssuer alone then
            // decides delegation.
            log_.warn(tId, "Could not check issuerDN-subjectDN match." 
                + " Only checked key identifiers.", null);
            log_.debug(tId, "Delegated OCSP responder.", null);
            delegatedResponder = true;
          }
        }
      }
    } catch (CertInfoStoreException e) {
      log_.warn(tId, "Can't get issuer cert", e);
      // Unlike the CRL path, a store error here ends in not trusted without trying to validate the
      // responder.
      return new TrustResultImpl(false, null);
    }

    // The return value is ignored; the call only logs about the extended key usage.
    checkOCSPCertificate(responderCert, tId);
    
    // Try to validate the OCSP responder
    try {
      // try to validate the ocsp responder
      PKIResult result = null;
      if (delegatedResponder) {
        // End entity first, the issuer second.
        X509Certificate[] certPath = {responderCert, issuerCert};
        result = ((PKIModuleImpl)pki_).validateChainWithSources(
            validationDate, false, certPath, sources, 
            null, containsNoCheckExt, true, tId);
      } else {
        result = ((PKIModuleImpl)pki_).validateEndEntityCertificate(
            validationDate, responderCert, sources, 
            null, containsNoCheckExt, true, true, tId);
      }
      ValidationResult validationResult = result.getValidationResult();
      
      List revocationInfoList = validationResult == null ? null :
        validationResult.getRevocationInfoList();
      if (result.isCertificateValid()) {
        ValidationResultValid certResult = (ValidationResultValid)validationResult; 

        List chain = certResult.getCertificateChain();

        // Position 1 holds the responder's issuer. Both branches trust; a different issuer only
        // adds a warning.
        if (chain.size() > 1) {
          if (((X509Certificate)chain.get(1)).equals(issuerCert)) {
            TrustResultImpl trustResult = 
                new TrustResultImpl(true, certResult.getPublicKey());
            trustResult.setRevocationInfoList(revocationInfoList);
            return trustResult;
          } else {
            log_.warn(tId, "ocsp signer not directly signed by the cert issuer,"
                + " accepting anyway", null);
            TrustResultImpl trustResult = 
                new TrustResultImpl(true, certResult.getPublicKey());
            trustResult.setRevocationInfoList(revocationInfoList);
            return trustResult;
          }
        } else {
          // OCSP signer is itself a trust anchor
          log_.info(tId, "OCSP issuer directly trusted", null);
          // A single-element chain means the responder is itself a trust anchor.
          return new TrustResultImpl(true, certResult.getPublicKey());
        }
      } else {
        // DON'T trust - cert not valid
        TrustResultImpl trustResult = new TrustResultImpl(false, null);
        trustResult.setRevocationInfoList(revocationInfoList);
        return trustResult;
      }    
    } catch (PKIException e) {
      // DON'T trust
      log_.info(tId, "Cannot validate ocsp responder", e);
    }
    
    // DON'T trust
    return new TrustResultImpl(false, null);
  }
  
  /**
   * Search order: first the certificate's own issuer, then store certificates whose subject DN
   * matches the issuer name, and, for CRLs only, certificates fetched from the CRL's AIA extension
   * when the stores gave none and the profile allows it. Every candidate must match the authority
   * key identifier if present and be within its validity at validityDate. Returns an empty array,
   * never null, when nothing fits. Sources other than CRL or OCSP give neither name nor key
   * identifier.
   */
  public X509Certificate[] getIssuerCertificate(
      RevocationSource revocationSource,
      Date validityDate,
      TransactionId tId) {

    X509Certificate issuerCandidate = null;
    AuthorityKeyIdentifier authKeyID = null;
    Name issuerName = null;

    CRLRevocationSource crlRS = null;

    //
    // Try to get the name and AuthorityKeyIdentifier
    // from the given RevocationSource
    //
    if (revocationSource instanceof CRLRevocationSource) {
      crlRS = (CRLRevocationSource)revocationSource;
      issuerName = crlRS.getIssuerName();
      try {
        authKeyID = (AuthorityKeyIdentifier)crlRS.getExtension(AuthorityKeyIdentifier.oid);
      } catch (RevocationStoreException e) {
        log_.info(tId, "Can't get authority key identifier", e);
      }
    } else if (revocationSource instanceof OCSPRevocationSource) {
      BasicOCSPResponse basicOCSP = 
        ((OCSPRevocationSource)revocationSource).getBasicResponse();
      issuerName = basicOCSP.getResponderID().getName();
      try {
        authKeyID = (AuthorityKeyIdentifier)
          basicOCSP.getExtension(AuthorityKeyIdentifier.oid);
      } catch (X509ExtensionInitException e) {
        log_.info(tId, "Can't get authority key identifier", e);
      }
    }

    //
    // First: try to use the cert issuer  
    //
    try {
      issuerCandidate = issuer_.getCertificate(tId);

      // With a key identifier present, only it and validity decide; the issuer name is not
      // compared.
      if (authKeyID != null) {
        // authorityKeyIdentifier included - only use if equal
        if (checkAuthorityKeyIdentifier(authKeyID, issuerCandidate, tId) &&
            isCertificateValid(issuerCandidate, validityDate, tId)) {
          
          return new X509Certificate[]{issuerCandidate};
        }
      } else {
        log_.debug(tId, "No authority key identifier included.", null);
        if (issuerCandidate != null) {
          boolean acceptCandidate = true;
          if (issuerName != null) {
            // Check name of issuer certificate
            try {
              String subjectDN = NameUtils.getNormalizedName(
                  (Name)issuerCandidate.getSubjectDN());
              // A name mismatch rejects the candidate; a failed normalization leaves it accepted.
              if (!subjectDN.equals(NameUtils.getNormalizedName(issuerName))) {
                acceptCandidate = false;
              }
            } catch (UtilsException e) {
              // Cannot perform name checks
            }
          } else {
            log_.debug(tId, "No issuer name available. Trying certificate issuer.", null);
          }

          if (acceptCandidate && isCertificateValid(
              issuerCandidate, validityDate, tId)) {
            log_.debug(tId, "No issuer name specified. Trying certificate issuer.", null);
            return new X509Certificate[] {issuerCandidate};
          }          
        }
      }
    } catch (CertInfoStoreException e) {
      log_.warn(tId, "Error accessing CertInfoStore.", null);
    }

    log_.debug(tId, "Certificate issuer not accepted for crl signing, " +
        "searching issuer candidates ... ", null);

    //
    // Second: try to get the issuer from the stores
    //
    Set issuers = new HashSet();
    X509Certificate candidate;
    CertInfoStore certInfoStore = issuer_.getCertInfoStore();
    CertInfo[] candidates;

    // Without a name from the source, the search uses the issuer DN of the certificate's issuer.
    if ((issuerName == null) && (issuerCandidate != null)) {
      issuerName = (Name)issuerCandidate.getIssuerDN();
    }

    if (issuerName != null) {
      // search for matching certificates in all stores
      candidates = 
        certInfoStore.getCertInfoBySubjectDN(issuerName, true, tId);

      // A failure on one entry is logged and skipped so the rest are still checked.
      for (int i=0; i<candidates.length; i++) {
        try {
          candidate = candidates[i].getCertificate(tId);

          if (checkIssuerCandidate(candidate, authKeyID, validityDate, tId)) {
            issuers.add(candidate);
          }
        } catch (Exception e) {
          log_.warn(tId, "Cannot get revocation information issuer", null);
        }
      }
    } else {
      log_.debug(tId, "Cannot search stores. No issuer name available.", null);
    }

    // The AIA lookup runs only when the store search found nothing and the source is a CRL.
    if (issuers.isEmpty() && crlRS != null && 
        ((PKIModuleImpl)pki_).profile.useAuthorityInfoAccess()) {
      
      log_.debug(tId, "Trying to get issuer from AIA.", null);
      try {
        AuthorityInfoAccess aia = (AuthorityInfoAccess)
            crlRS.getExtension(AuthorityInfoAccess.oid);
        
        Set aiaCandidates = crlIssuerFinder_.getCertificates(aia, tId);
        
        // check all certificates again:
        if (!aiaCandidates.isEmpty()) {
          Iterator it = aiaCandidates.iterator();
          while (it.hasNext()) {
            candidate = (X509Certificate)it.next();

            if (checkIssuerCandidate(candidate, authKeyID, validityDate, tId)) {
              
              try {
                // add this issuer to the cert stores
                certInfoStore.createCertInfo(candidate, true, tId);  
              } catch (CertInfoStoreException e) {
                log_.warn(tId, "Could not add crl issuer candidate to certstore(s): " +
                    e.getMessage(), null);
              }

              issuers.add(candidate);
            }
          }
        }
      } catch (RevocationStoreException e) {
        log_.error(tId, "Error getting AuthorityInfoAccess extension from crl.", e);
      }
    }

    // The set removes duplicates; the array order follows HashSet iteration, not the search order.
    return (X509Certificate[])issuers.toArray(new X509Certificate[issuers.size()]);
  }
  
  /**
   * Checks only the validity period at validityDate, no signature or chain; it serves OCSP issuers
   * as well despite the CRL wording of the logs.
   */
  protected boolean isCertificateValid(
      X509Certificate candidate,
      Date validityDate,
      TransactionId tId) {
    
    boolean valid = true;
    try {
      candidate.checkValidity(validityDate);
    } catch (CertificateNotYetValidException e) {
      valid = false;
      log_.debug(tId, "Certificate issuer cert not yet valid for CRL signing.", null);
    } catch (CertificateExpiredException e) {
      log_.debug(tId, "Certificate issuer cert expired for CRL signing.", null);
      valid = false;
    }
    return valid;
  }
  
  /*
   * Checks if the keyIdentifier, serialNumber or name match the AuthorityKeyIdentifier
   */
  protected boolean checkAuthorityKeyIdentifier(
      AuthorityKeyIdentifier authKeyID,
      X509Certificate candidate,
      TransactionId tId) {
    
    if (authKeyID == null) {
      log_.debug(tId, "No AuthorityKeyIdentifier included in crl.", null);
      return false;
    }
    
    log_.debug(tId, "Checking AuthorityKeyIdentifier of crl.", null);
    // alternative 1: auth key identifier
    if (authKeyID.getKeyIdentifier() != null) {
      // match keyIdentifier against subjectKeyIdentifier
      try {
        SubjectKeyIdentifier subjKeyID = 
          (SubjectKeyIdentifier)candidate.getExtension(SubjectKeyIdentifier.oid);

        if (subjKeyID != null) {
          if (Arrays.equals(authKeyID.getKeyIdentifier(), subjKeyID.get())) {
            log_.debug(tId, "SubjectKeyIdentifier of crl issuer candidate matches " +
                "AuthorityKeyIdentifier of crl. ", null);
            return true;
          } else {
            log_.debug(tId, "SubjectKeyIdentifier of crl issuer candidate does not " + 
                "match AuthorityKeyIdentifier of crl.", null);
            return false;
          }
        } else {
          log_.debug(tId, "No SubjectKeyIdentifier included in crl issuer candidate.", null);
          return false;
        }
      } catch (X509ExtensionInitException iaee) {
        log_.debug(tId, "Cannot get SubjectKeyIdentifier of crl issuer candidate.", iaee);
        return false;
      }
    }
    
    // alternative 2: auth_issuer - serial number pair
    GeneralNames authCertIssuer = authKeyID.getAuthorityCertIssuer();
    if (authCertIssuer == null) {
      log_.debug(tId, "Neither KeyIdentifier nor AuthorityCertIssuer included in crl " +
        "AuthorityKeyIdentifier extension.", null);
      return false;
    }
    
    GeneralName[] directoryNames = authCertIssuer.getNames(GeneralName.directoryName);
    if (directoryNames.length != 1) {
      // we can only compare exactly one directory name
      log_.debug(tId, "More than one Directory Name included in AuthorityCertIssuer of " +
          "crl AuthorityKeyIdentifier extension.", null);
      return false;
    }
    
    try {
      // do the directory name match IssuerDN of the candidate?
      String authCertIssuerName = NameUtils.getNormalizedName((Name)directoryNames[0].getName());
      String candidateIssuerName = NameUtils.getNormalizedName((Name)candidate.getIssuerDN());
        
      if (authCertIssuerName.equals(candidateIssuerName)) {
          // if names match, check the serial number
          BigInteger serial = authKeyID.getAuthorityCertSerialNumber();
          if (serial != null) {
            if (serial.equals(candidate.getSerialNumber())) {
              log_.debug(tId, "AuthorityCertIssuer and AuthorityCertSerialNumber in " +
                      "AuthorityKeyIdentifier of crl match IssuerDN and serial number of " +
                      "crl issuer candidate", null);
              return true;
            } else {
              log_.debug(tId, "AuthorityCertSerialNumber in AuthorityKeyIdentifier of crl" + 
                      " does not match serial number of crl issuer candidate", null);
            }
          } else {
            // we need a serial number!
            log_.debug(tId, "AuthorityCertIssuer but no AuthorityCertSerialNumber included " +
                    "AuthorityKeyIdentifier of crl.", null);
          }
      } else {
        log_.debug(tId, "AuthorityCertIssuer in CRL's AuthorityKeyIdentifier does not match " +
                "IssuerDN of crl issuer candidate.", null);
      }          
    } catch (ClassCastException cce) {
      // not a directory name
      log_.debug(tId, "AuthorityCertIssuer in AuthorityKeyIdentifier of crl extension " +
          "is not a Directory Name.", null);
    } catch (UtilsException ue) {
      // DN normalization error
      log_.debug(tId, "Could not compare AuthorityCertIssuer in AuthorityKeyIdentifier extension " +
          "of crl with SubjectDN of CRL issuer candidate", null);
    }

    return false;
  }  
  
  /*
   * Checks if given candidate matches the AuthorityKeyIdentifier and
   * if it is valid at the given date. 
   */
  protected boolean checkIssuerCandidate(
      X509Certificate candidate,
      AuthorityKeyIdentifier authKeyID,
      Date validityDate,
      TransactionId tId) {
    
    //////////////////////////////////////////
    // authorityKeyIdentifier included?     //
    // - check if included match candidate  //
    //////////////////////////////////////////
    if (authKeyID != null) {
      if (!checkAuthorityKeyIdentifier(authKeyID, candidate, tId)) {
        // AuthorityKeyIdentifier included and defined - if including doesn't
        // match -> DON'T accept
        return false;
      }
    }
    
    ////////////////////////////
    // candidate not expired? //
    ////////////////////////////
    if (isCertificateValid(candidate, validityDate, tId)) {
      return true;
    }
    
    return false;
  }

  /**
   * For OCSP responses identified by key hash: only the certificate's own issuer is considered,
   * with no store search. A null hash, an error or no match gives an empty array.
   */
  public X509Certificate[] getIssuerCertificate(byte[] issuerHash,
      AuthorityKeyIdentifier authKeyID, Date validityDate,
      TransactionId tId) {

    if (issuerHash != null) {
      X509Certificate candidate = null;
      
      // check the original cert issuer
      try {
        candidate = this.issuer_.getCertificate(tId);
      } catch (CertInfoStoreException e) {
        log_.debug(tId, "Could not find an OCSP issuer certificate", null);
      }
      
      // check the candidate if one was found
      if (candidate != null) {
        try {
          // The hash is computed with SHA-1, so only a SHA-1 issuer key hash can match.
          byte[] candidateHash = CertID.calculateIssuerKeyHash(candidate.getPublicKey(), AlgorithmID.sha1);
          if (CryptoUtils.compareBlock(issuerHash, candidateHash) == -1) {
            // issuer key hashes match
            boolean acceptCandidate = true;
            
            if (authKeyID != null) {
              // authorityKeyIdentifier included - only use if equal
              acceptCandidate = 
                  checkAuthorityKeyIdentifier(authKeyID, candidate, tId);
            }

            if (acceptCandidate) {
              if (isCertificateValid(candidate, validityDate, tId)) {
                return new X509Certificate[] {candidate};
              }
            }
          }
        } catch (Exception e) {
          log_.error(tId, "Error comparing key hashes of OCSP responder " +
          		"and issuer candidate.", null);
        }
      }
    } else {
      log_.debug(tId, "Could not find an ocsp issuer. No key hash available.", null);
    }
    
    // no issuer found
    return new X509Certificate[0];
  }
}
