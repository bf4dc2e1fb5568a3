package iaik.pki.revocation;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.AccessDescription;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.Name;
import iaik.logging.TransactionId;
import iaik.pki.PKIException;
import iaik.pki.PKIFactory;
import iaik.pki.pathvalidation.TrustResultImpl;
import iaik.pki.store.certinfo.CertInfoStore;
import iaik.pki.store.certinfo.CertInfoStoreException;
import iaik.pki.store.revocation.OCSPRevocationSource;
import iaik.pki.store.revocation.RevocationFactory;
import iaik.pki.store.revocation.RevocationInfo;
import iaik.pki.store.revocation.RevocationSource;
import iaik.pki.store.revocation.RevocationStoreException;
import iaik.pki.store.revocation.SupplementalRevocationSources;
import iaik.pki.utils.NameUtils;
import iaik.pki.utils.UtilsException;
import iaik.security.random.SecRandom;
import iaik.utils.CryptoUtils;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionException;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.AuthorityInfoAccess;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.ReasonCode;
import iaik.x509.extensions.ocsp.NoCheck;
import iaik.x509.ocsp.BasicOCSPResponse;
import iaik.x509.ocsp.CertID;
import iaik.x509.ocsp.CertStatus;
import iaik.x509.ocsp.OCSPException;
import iaik.x509.ocsp.OCSPRequest;
import iaik.x509.ocsp.ReqCert;
import iaik.x509.ocsp.Request;
import iaik.x509.ocsp.ResponderID;
import iaik.x509.ocsp.RevokedInfo;
import iaik.x509.ocsp.SingleResponse;
import iaik.x509.ocsp.extensions.commonpki.CertHash;

import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * Checks a certificate's status with OCSP. It uses a matching supplemental response first;
 * otherwise the configured alternative OCSP points, else the certificate's AuthorityInfoAccess
 * urls. A response counts only if its responder is trusted and its signature verifies with the
 * trusted key. Revoked ends the search, and good beats an error.
 */
class OCSPCertificateStatusChecker extends AbstractRevocationChecker implements CertificateStatusChecker {

  /* Creates the ReqCert.
   */
  protected ReqCert createReqCert(X509Certificate certificate, X509Certificate issuer, String hashAlgorithm) throws StatusCheckingException {
    if (hashAlgorithm == null) {
      throw new NullPointerException("OCSP hash algorithm must not be null");
    }
    // A hash algorithm name without an AlgorithmID fails with StatusCheckingException, not
    // NullPointerException.
    AlgorithmID algorithmId = AlgorithmID.getAlgorithmID(hashAlgorithm);
    if (algorithmId == null) {
      throw new StatusCheckingException(
          "Cannot get an algorithm id for hash algorithm: " + hashAlgorithm,
          null,
          getClass().getName() + ":" + 0);
    }
    return createReqCert(certificate, issuer, algorithmId);
  }
  
  protected ReqCert createReqCert(X509Certificate certificate, X509Certificate issuer, AlgorithmID hashAlgorithm) throws StatusCheckingException {
    if (hashAlgorithm == null) {
      throw new NullPointerException("OCSP hash algorithm must not be null");
    }

    ReqCert reqCert = null;
    try {
      // The CertID hashes the certificate's issuer name and issuer's public key, so issuer must be
      // the certificate's issuer. Supplemental sources are looked up by it, so the hash algorithm
      // decides whether they match.
      CertID certId = new CertID(
        hashAlgorithm,
        (Name) certificate.getIssuerDN(),
        issuer.getPublicKey(),
        certificate.getSerialNumber());
      // type 0: the requested certificate is identified by a CertID
      reqCert = new ReqCert(ReqCert.certID, certId);
    } catch (Exception ex) {
      throw new StatusCheckingException(
        "Error creating ocsp request", ex,
        getClass().getName() + ":" + 1);
    }
    return reqCert;
  }

  /**
   * Extracts the status for the given ReqCert from the BasicOCSPResponse.
   *
   * @param reqCert
   *            The ReqCert to look for in the BasicOCSPResponse.
   * @param ocspResponse
   *            The BasicOCSPResponse to extract the single response status from.
   * @param validityTime
   *            The validation time to produce a status.
   * @return A RevocationStatus object representing the state of the certificate
   *         to create the ReqCert from.
   */
  protected OCSPRevocationStatus getSingleResponseStatus(ReqCert reqCert, BasicOCSPResponse ocspResponse, Date validityTime, TransactionId transactionId) {
    OCSPRevocationStatus status = null;
    
    // A critical extension that cannot be processed at response level makes every single response
    // in it unusable.
    if (ocspResponse.hasUnsupportedCriticalExtension()) {
      log.info(transactionId, "BasicOCSPResponse contains unsupported critical extensions.", null);
      return new ErrorRevocationStatus(validityTime, "UnSupportedCriticalExtension");
    } //if (ocspResponse.hasUnsupportedCriticalExtension())
    
    try {
      // If extracting the entry for reqCert fails with OCSPException, the catch below gives reason
      // Unknown.
      SingleResponse singleResponse = ocspResponse.getSingleResponse(reqCert);

      if (singleResponse.hasUnsupportedCriticalExtension()) {
        log.info(transactionId, "SingleResponse contains unsupported critical extensions.", null);
        return new ErrorRevocationStatus(validityTime, "UnSupportedCriticalExtension");
      } //if (singleResponse.hasUnsupportedCriticalExtension())

      CertStatus certStatus = singleResponse.getCertStatus();

      switch (certStatus.getCertStatus()) {
      case 0: // good
        status = new GoodRevocationStatus(validityTime);
        break;
      case 1: // revoked
        RevokedInfo revokedInfo = certStatus.getRevokedInfo();
        Date revocationTime = revokedInfo.getRevocationTime();
        ReasonCode revocationReason = revokedInfo.getRevocationReason();
        // A revocation after the validity time counts as good at that time; the reason is only
        // logged.
        if (revocationTime.after(validityTime)) {
          String reason = "no reason code included";
          if (revocationReason != null) {
            int reasonCode = revocationReason.getReasonCode();
            // Reason codes outside ALL_ARRAY are logged as unexpected instead of being used as an
            // index.
            if ((reasonCode >= 0) && (reasonCode < RevocationStatusRevoked.ALL_ARRAY.length)) {
              reason = RevocationStatusRevoked.ALL_ARRAY[reasonCode];
            } else {
              reason = "unexpected reason code " + reasonCode;
            }
          }
          log.info(transactionId, "Certificate revoked at " + revocationTime + " (reason: " + reason + "), but valid at " + validityTime, null);
          status = new GoodRevocationStatus(validityTime);
        } else {
          if (revocationReason != null) {
            status = new RevokedRevocationStatus(validityTime, revocationReason.getReasonCode(), revocationTime);
          } else {
            // A revocation without a reason is still revoked, with reason code 0.
            status = new RevokedRevocationStatus(validityTime, 0, revocationTime);
            log.error(transactionId, "Got invalid revocation information for " + reqCert + "!", null);
          }
        }
        break;
      case 2: // unknown
        String reason = certStatus.getUnknownInfo().toString();
        // Unknown reasons outside RevocationStatusUnknown.ALL become Unspecified, so getReason
        // stays within that set.
        if (!RevocationStatusUnknown.ALL.contains(reason)) {
          reason = "Unspecified";
        }
        status = new ErrorRevocationStatus(validityTime, reason);
        break;
      default:
        log.error(transactionId, "Got invalid ocsp satus code : " + certStatus.getCertStatus() + " for:" + reqCert, null);
        status = new ErrorRevocationStatus(validityTime, "Unknown");
        break;
      }//switch certStatus.getCertStatus()

    } catch (OCSPException ex) {
      log.error(transactionId, "Cannot extract single response from ocsp response", ex);
      status = new ErrorRevocationStatus(validityTime, "Unknown");
    }
    return status;

  }

  /**
   * @see iaik.pki.revocation.CertificateStatusChecker#getCertificateStatus
   */
  public RevocationStatus getCertificateStatus(
      X509Certificate certificate,
      boolean isCaIssued,
      X509Certificate issuer,
      PublicKey issuerPublicKey,
      Date concernedDate,
      String pathChainingMode,
      SupplementalRevocationSources supplemental,
      RevocationTrustProfile trustProfile,
      RevocationProfile revocationProfile,
      TransactionId transactionId)
      throws X509ExtensionException, StatusCheckingException {

    log.debug(transactionId, "Entering OCSPCertificateStatusChecker.", null);

    // Arguments checks:
    if (configuration == null) {
      // configure must run first. DefaultCertificateStatusChecker does this in its constructor.
      throw new StatusCheckingException("Status checking not yet configured", null, getClass().getName() + ":" + 10);
    }
    
    if (trustProfile == null) {
      throw new NullPointerException("Trust profile mustn't be null");
    }
    if (certificate == null) {
      throw new NullPointerException("Argument \"certificate\" must not be null.");
    }
    if (concernedDate == null) {
      throw new NullPointerException("Argument \"concernedDate\" must not be null.");
    }
    if (revocationProfile == null) {
      throw new NullPointerException("Profile mustn't be null");
    }

    // state variable
    OCSPRevocationStatus status = null;

    // precondition check: the provided certificate is not yet valid or expired.
    try {
      // A certificate outside its validity at concernedDate fails with an exception, not an
      // Unknown status. DefaultCertificateStatusChecker then moves on to its next service.
      certificate.checkValidity(concernedDate);
    } catch (Exception ex) {
      log.error(transactionId, "provided certificate not valid at " + concernedDate, ex);
      throw new StatusCheckingException(
          "Certificate must be valid",
          ex,
          getClass().getName() + ":" + 11);
    }

    try {
      status = getStatusFromResponders(
        concernedDate,
        pathChainingMode,
        certificate,
        issuer,
        supplemental,
        trustProfile,
        revocationProfile,
        transactionId);
    } catch (RevocationStoreException rse) {
      // A store failure becomes ServiceUnavailable, so callers see an Unknown answer instead of an
      // exception.
      log.info(transactionId, "Can't get OCSP revocation info ", rse);
      status = new ErrorRevocationStatus(concernedDate, "ServiceUnavailable");
    }

    return status;
  }

  /**
   * Checks the provided certificate against the present revocation information.
   *
   * @param validityTime
   *            The reference time for the validity check.
   * @param chainingMode
   *            The chaining mode (i.e. "pkix" or "chain") used to check for a
   *            trusted OCSP responder.
   * @param certificate
   *            The certificate to be checked.
   * @param issuer
   *            The issuer certificate of the certificate to be checked.
   * @param supplementalSources
   *            Any supplemental revocation sources that might be
   *            used for revocation creation.
   * @param trustProfile
   *            The trust profile to determine trust in revocation sources
   *            (among other things).
   * @param revocationProfile
   *            The revocation profile to determine characteristics relevant
   *            to the revocation creation (like hash algorithm used for ocsp
   *            request creation).
   * @param transactionId
   *            The transaction id used for logging.
   * @return A RevocationStatus representing the status of the provided
   *         certificate.
   * @throws StatusCheckingException
   *             If the status could not be checked due to some failure.
   * @throws RevocationStoreException
   *             If the revocation information could not be obtained.
   * @throws X509ExtensionInitException
   *             If the authority info access extension cannot be parsed.
   */

  protected OCSPRevocationStatus getStatusFromResponders(
      Date validityTime,
      String chainingMode,
      X509Certificate certificate,
      X509Certificate issuer,
      SupplementalRevocationSources supplementalSources,
      RevocationTrustProfile trustProfile,
      RevocationProfile revocationProfile,
      TransactionId transactionId)
      throws StatusCheckingException, RevocationStoreException, X509ExtensionInitException {

    Hashtable supplementalOcspRevocationSources = null;
    ReqCert reqCert = null;
    boolean isSupplementalOcspRevocationSource = false;
    OCSPRevocationSource ocspSource = null;
    Vector responderURLs = new Vector(1);
    OCSPRevocationStatus result = null;
    // This stays NoServiceConfigured until a url is tried. Each failing url overwrites it, so the
    // last error is the one returned.
    OCSPRevocationStatus errorStatus = new ErrorRevocationStatus(validityTime, "NoServiceConfigured");
    DistributionPoint distrPoint = null;
    Iterator iter = null;
    Request ocspRequest = null;
    boolean usesAlternativeDistributionPoints = false;
    int respIndex = 0;
    String responderURL = null;
    boolean nonceAdded = false;
    // 18 bytes: the DER OCTET STRING tag, the length 16 and 16 random bytes.
    byte[] nonce = new byte[18];

    // evaluate provided supplemental revocation sources
    if (supplementalSources != null) {
      // When only supplemental sources may be used, a complete lack of supplemental OCSP data
      // throws. Data that merely does not match this certificate returns NoServiceConfigured.
      isSupplementalOcspRevocationSource = supplementalSources.useSupplementalRevocationSourcesOnly();
      supplementalOcspRevocationSources = supplementalSources.getOcspRevocationSources();
    }

    // examine whether we have supplemental ocsp revocation sources
    if (supplementalOcspRevocationSources == null) {
      if (isSupplementalOcspRevocationSource) {
        throw new StatusCheckingException("Should use supplemental revocation sources only, but no supplemental OCSP revocation sources available", null, ":" + 6);
      }
    } else {
      if (supplementalOcspRevocationSources.isEmpty()) {
        if (isSupplementalOcspRevocationSource) {
          throw new StatusCheckingException("Should use supplemental revocation sources only, but no supplemental OCSP revocation sources available", null, ":" + 7);
        }
      } else {
        // Supplemental sources are keyed by ReqCert, and each hash algorithm gives a different
        // CertID, so each algorithm is tried until one finds a source. If none matches, the last
        // reqCert tried is reused for the online request.
        Set algIds = supplementalSources.getOcspRequestHashAlgorithms();
        if (algIds != null) {
          Iterator algIdsIter = algIds.iterator();
          while (algIdsIter.hasNext()) {
            AlgorithmID algorithmID = (AlgorithmID) algIdsIter.next();
            reqCert = createReqCert(certificate, issuer, algorithmID);
            ocspSource = (OCSPRevocationSource) supplementalOcspRevocationSources.get(reqCert.getReqCert());
            if (ocspSource != null) {
              break;
            }
          }
        } else { // get the default  CertId hash algorithm
          reqCert = createReqCert(certificate, issuer, revocationProfile.getOCSPRequestHashAlgorithm());
          ocspSource = (OCSPRevocationSource) supplementalOcspRevocationSources.get(reqCert.getReqCert());
        }
        if (ocspSource != null) {
          log.debug(transactionId, "Found supplemental revocation source.", null);
        }
        if ((ocspSource == null) && isSupplementalOcspRevocationSource) {
          log.warn(transactionId, "Should use supplemental revocation data only, but cannot get OCSP response from supplemental revocation data", null);
          return new ErrorRevocationStatus(validityTime, "NoServiceConfigured");
        }
      }
    }

    // supplemental data only: use a placeholder url for the supplemental source
    if (isSupplementalOcspRevocationSource) {
      // The placeholder url makes the loop below run once for the supplemental source, without
      // sending any request.
      responderURLs.add("pki:dummy");
    }

    // get the urls where to send the ocsp queries
    if (!isSupplementalOcspRevocationSource) {
      Set acceptableDistributionPoints = configuration.getAlternativeDistributionPoints(certificate, issuer, validityTime);
      if (acceptableDistributionPoints == null) {
    	  acceptableDistributionPoints = Collections.EMPTY_SET;
      }
      // Configured alternative points replace the AIA urls entirely. Non-OCSP points among them
      // are skipped, which can leave no url at all.
      if (!acceptableDistributionPoints.isEmpty()) {
    	  usesAlternativeDistributionPoints = true;
    	  iter = acceptableDistributionPoints.iterator();
    	  while (iter.hasNext()) {
    		  distrPoint = (DistributionPoint) iter.next();
              if ("ocsp".equals(distrPoint.getType())) {
            	  String ocspUri = distrPoint.getUri();
            	  responderURLs.add(ocspUri);
                  log.debug(transactionId, "Found alternative OCSP url: " + ocspUri, null);
    		  }
          }    			  
      } else {
    	  AuthorityInfoAccess aia = (AuthorityInfoAccess) certificate.getExtension(AuthorityInfoAccess.oid);
    	  if (aia != null) {
    		  Enumeration accessDescriptions = aia.getAccessDescriptions();
              while (accessDescriptions.hasMoreElements()) {
            	  AccessDescription ad = (AccessDescription) accessDescriptions.nextElement();
                  if (ad.getAccessMethod().equals(ObjectID.ocsp)) {
                	  GeneralName location = ad.getAccessLocation();
                      // Only URI access locations are used.
                      if (location.getType() == GeneralName.uniformResourceIdentifier)
                      {
                          responderURLs.add(location.getName());
                          log.debug(transactionId, "Found OCSP URL: " + (String) location.getName(), null);                    	  
                      }
                  }
              }
          }    	  
      }
      // A matching supplemental response with no url to send to is still evaluated once through
      // the placeholder.
      if (responderURLs.isEmpty() && (ocspSource != null)) {
    	  responderURLs.add("pki:dummy");
      }
    }
    
	Vector tmpReqVec = null;

    // get the revocation information and check the trust on responders
    if (responderURLs.size() != 0) {
      tmpReqVec = new Vector();
      iter = responderURLs.iterator();

      // create the request to send to the responder(s)
      if (!isSupplementalOcspRevocationSource) {
        // get the hash algorithm to use from the revocation profile
        if (reqCert == null) {
          // A request is built only for online queries. The supplemental-only case passes an empty
          // request list.
          reqCert = createReqCert(certificate, issuer, revocationProfile.getOCSPRequestHashAlgorithm());
        }
        ocspRequest = new Request(reqCert);
        OCSPRequest ocspReq = new OCSPRequest();

        // A fresh nonce for each request. checkResponderTrust compares it with the nonce in the
        // response.
        SecureRandom rand = SecRandom.getDefault();
		byte[] nonceTo16 = new byte[16];
		rand.nextBytes(nonceTo16);
		nonce[0] = 0x04; // tag for octet string
		nonce[1] = 0x10; // octet string length (16 bytes)
		System.arraycopy(nonceTo16, 0, nonce, 2, nonceTo16.length);
		try {
	      // If the nonce cannot be set, nonceAdded stays false and a missing response nonce is not
	      // reported.
	      ocspReq.setNonce(nonce);
	      nonceAdded = true;
		} catch (X509ExtensionException ex) {
		  log.warn(transactionId, "Could not add nonce to OCSP request", ex);
		}
        ocspReq.setRequestList(new Request[] { ocspRequest });
        tmpReqVec.add(ocspReq);
      }

      while (iter.hasNext()) {
        responderURL = (String) iter.next();
        long maxRevocationAge = revocationProfile.getMaxRevocationAge(responderURL);
        RevocationSource revocationSource = null;
        if (respIndex == 0) { // for the first ocsp url we set the uri of the
                              // supplemental ocsp source
          if (ocspSource != null) {
            // The supplemental source is tied to the first url only. Later urls fetch their own
            // data.
            ocspSource.setUri(responderURL);
          }
        } else {
          // reset
          ocspSource = null;
          isSupplementalOcspRevocationSource = false;
        }

        // A null source means nothing came from this url. The loop goes on with ServiceUnavailable
        // as the error.
        revocationSource = revocationStore.getRevocationSource(
          responderURL,
          "ocsp",
          validityTime,
          maxRevocationAge,
          certificate,
          ocspSource,
          isSupplementalOcspRevocationSource,
          tmpReqVec,
          transactionId);

        if (revocationSource == null) {
          log.debug(transactionId, "Cannot get revocation information from \"" + responderURL + "\".", null);
          errorStatus = new ErrorRevocationStatus(validityTime, "ServiceUnavailable");
        } else { // revocation source not null
          // Only OCSP sources are expected here; any other type aborts with an exception.
          if (!revocationSource.getType().equals("ocsp")) {
            log.error(transactionId, "Internal error, got wrong revocation source type", null);
            throw new StatusCheckingException("Internal error, got wrong revocation source type", null, getClass().getName() + ":" + 5);
          }
          ocspSource = (OCSPRevocationSource) revocationSource;

          if (usesAlternativeDistributionPoints) {
            // the download time of responses from alternative distribution points is not used
            ocspSource.setDownloadTime(null);
          }
          // create revocation info object for authority and responder trust checks
          RevocationInfo revInfo = RevocationFactory.getInstance(transactionId).createRevocationInfo(certificate, revocationSource);

          // A configured positive responder must prove through CertHash that it knows the
          // certificate. Otherwise its answer is ignored and PositiveOCSPResponder becomes the
          // error.
          if (!matchesPositiveResponder(
        		certificate, ocspSource.getSingleResponse(), responderURL, transactionId)
          ) {
          	log.debug(transactionId, "Positive OCSP responder does not know the target certificate.", null);
          	errorStatus = new ErrorRevocationStatus(validityTime, "PositiveOCSPResponder");
          } else {
            TrustResult rc = checkResponderTrust(
        		reqCert,
        		(OCSPRevocationSource) revocationSource, 
        		trustProfile, 
        		validityTime, 
        		chainingMode, 
        		nonce, 
        		nonceAdded, 
        		supplementalSources, 
        		transactionId);
            // the response counts only if it is signed with the trusted responder's key
            if (rc.isCertificateTrusted() && !ocspSource.verify(rc.getPublicKey())) {
              log.warn(transactionId, "OCSP response signature does not verify with the trusted responder key", null);
              // The response is then treated like one from an untrusted responder, with status
              // Unspecified.
              rc = new TrustResultImpl(false, null);
            }
            if (rc.isCertificateTrusted()) {
              log.debug(transactionId, "OCSP responder is trusted.", null);
              OCSPRevocationStatus respStatus = getSingleResponseStatus(reqCert, ocspSource.getBasicResponse(), validityTime, transactionId);
              String statusCode = respStatus.getStatusCode();
              if (log.isDebugEnabled()) {
                String message = null;
                if (responderURL.equals("pki:dummy")) {
                  message = "Responder returned " + statusCode + ".";
                } else {
                  message = "Responder at \"" + responderURL + "\" returned " + statusCode + ".";
                }
                log.debug(transactionId, message, null);
              }

              // if the status is "invalid" it must never be overwritten in the result
              if (statusCode.equals("Invalid")) {
                respStatus.setRevocationInfoList(rc.getRevocationInfoList());
                respStatus.setRevocationInfo(revInfo);
                return respStatus; // there will be no other status resolution.
              }
              // An Unknown answer from a trusted responder is kept only until a good answer comes.
              // A later Unknown never replaces a stored result.
              if (result == null) {// we save also the valid results
                result = respStatus;
                result.setRevocationInfoList(rc.getRevocationInfoList());
                result.setRevocationInfo(revInfo);
              } else { // result is not null
                if (statusCode.equals("Valid")) {
                  result = respStatus; // we have already examined the case "invalid"
                  result.setRevocationInfoList(rc.getRevocationInfoList());
                  result.setRevocationInfo(revInfo);
                }
              }
            } else { // not trusted
              log.warn(transactionId, "OCSP response not trusted thus setting revocation status to unknown", null);
              errorStatus = new ErrorRevocationStatus(validityTime, "Unspecified");
              errorStatus.setRevocationInfoList(rc.getRevocationInfoList());
              errorStatus.setRevocationInfo(revInfo);
            }
          }  
        } // revocationSource not null
        // check if we should do the next ocsp url

        if (isSupplementalOcspRevocationSource) {
          if (result != null) {
            return result;
          }
          return errorStatus;
        }
        respIndex++;
      }// while iter.hasNext()
    } else { // responderURLs has 0 elements
      log.debug(transactionId, "Neither supplemental OCSP data nor any OCSP responder URL available.", null);
    }

    // A trusted responder's Unknown answer beats errorStatus from untrusted or unreachable urls.
    if (result != null) {
      return result;
    }
    return errorStatus;
  }

  /**
   * Finds the certificates for the given responder ID
   *
   * @param respCerts
   *          Issuers certificates included in the basic ocsp response
   * @param responderId
   *          the ocsp responder identification info from the ocsp response
   * @param mayCreateCertInfos
   *          whether cert infos shall be created for the included certificates
   * @param transactionId
   *          the transaction id used for logging
   * @return the candidate responder certificates
   */
  protected List findResponderCertificates(X509Certificate[] respCerts, ResponderID responderId, boolean mayCreateCertInfos, TransactionId transactionId) {
    CertInfoStore certInfoStore = null;
    boolean createCertInfo = false;
    // Response certificates are stored as cert infos only when allowed and the store is writable.
    // Any failure here just skips storing.
    if (mayCreateCertInfos) {
      try {
        certInfoStore = PKIFactory.getInstance().getCertInfoStore();
        if (certInfoStore.hasWriteableCertStore(transactionId)) {
          createCertInfo = true;
        }
      } catch (PKIException ex) {
    	  //ignore
      }
    }

    X509Certificate tmpCert;
    Vector candidates = new Vector<X509Certificate>();
    int respCertsLength = respCerts.length;
    if (respCerts.length == 0) {
      return candidates;
    }

    for (int i = 0; i < respCertsLength; i++) {
      tmpCert = respCerts[i];
      try {
        // Matching by ResponderID comes first. Every certificate is stored, whether it matches or
        // not.
        if (responderId.isResponderIdFor(tmpCert)) {
          candidates.add(tmpCert);
        }
        if (createCertInfo) {
          try {
            certInfoStore.createCertInfo(tmpCert, true, transactionId);
          } catch (CertInfoStoreException ex1) {
        	  //ignore
          }
        }
      } catch (NoSuchAlgorithmException ex) {
    	  //ignore
      }
    }// for

    if (candidates.isEmpty()) {
      // no direct responder certificate found, trying to match by subject name
      Name responderName = null;
      String nameStr = null;
      responderName = responderId.getName();
      // A key-hash ResponderID has no name to fall back on, so no candidates are returned.
      if (responderName == null) { // responder named by key hash
        return candidates;
      }
      nameStr = responderName.getName();

      for (int i = 0; i < respCertsLength; i++) {
        tmpCert = respCerts[i];
        // Exact subject strings are compared first, then normalized names. The first round with a
        // match ends the search.
        if (nameStr.equals(((Name) tmpCert.getSubjectDN()).getName())) {
          candidates.add(tmpCert);
        }
      }

      if (candidates.isEmpty()) {
        // compare the normalized names
        try {
          String normRespName = NameUtils.getNormalizedName(responderName);
          for (int i = 0; i < respCertsLength; i++) {
            tmpCert = respCerts[i];
            if (normRespName.equals(NameUtils.getNormalizedName((Name) tmpCert.getSubjectDN()))) {
              candidates.add(tmpCert);
            }
          }
          return candidates;
        } catch (UtilsException e) {
        	//ignore
        }
      }
    }
    return candidates;
  }// findResponderCertificates

  /**
   * Finds the first valid and trusted ocsp responder certificate
   *
   * @param validIssuers
   * @param respSource
   * @param trustProfile
   * @param validityTime
   * @param sources
   * @param transactionId
   * @return TrustResult indicating whether the chain is trusted or not only set
   *         if toplevel certificate is trusted
   */
  protected TrustResult findTrustedIssuer(List<X509Certificate> validIssuers, OCSPRevocationSource respSource, RevocationTrustProfile trustProfile, Date validityTime, SupplementalRevocationSources sources, TransactionId transactionId) {
    // With an empty list the result is untrusted and carries no key. Otherwise the last
    // candidate's result is returned if none is trusted.
    TrustResult rc = new TrustResultImpl(false,null);
    for (Iterator<X509Certificate> it = validIssuers.iterator(); it.hasNext(); ) {
      X509Certificate cert = it.next();
      rc = trustProfile.isIssuerTrustedOCSPResponder(
    	cert,
    	validityTime,
        sources,
        hasNoCheckExtension(cert, transactionId),
        transactionId);
      if (rc.isCertificateTrusted()) {
        //	set the issuer to the source
        respSource.setIssuer(cert);
        break;
      }
    }
    return rc;
  }// findTrustedIssuer

  /**
   * Runs the standard X.509 check NoCheckExtension If the certificate contains
   * the NoCheckExtension is must not be checked for revocation
   *
   * @param ocspResponderCertificate
   * @return true if the certificate contains the NoCheck extension
   */
  protected boolean hasNoCheckExtension(X509Certificate ocspResponderCertificate, TransactionId transactionId) {
    if (ocspResponderCertificate != null) {
      try {
        // Tells the trust profile that the responder certificate need not be checked for
        // revocation itself. An unparsable extension counts as absent.
        if (ocspResponderCertificate.getExtension(NoCheck.oid) != null) {
          log.info(transactionId, "\"NoCheck\" extension included in OCSP reponder certificate.", null);
          return true;
        }
      } catch (X509ExtensionInitException ex) {
        log.debug(
          transactionId,
          "Unable to check if \"NoCheck\" extension is included in OCSP responder certificate", null);
      }
    }
    return false;
  }// hasNoCheckExtension

  /**
   * Checks the trustworthiness of the ocsp response source.
   *
   * <li>looks for directly included issuer certificates available in the basic
   * ocsp response
   * <li>looks for cached issuer certificates to check the responder's
   * trustworthiness</li>
   * <li>checks the issuers certificate for the NOCheck certificate extension
   * <li>queries all issuers for ocsp response signing trust.</li>
   *
   * @param reqCert
   *          The certificate to be checked regarding revocation
   * @param respSource
   *          The source containing the ocspResponse and possibly the responder
   *          certificate
   * @param trustProfile
   *          The settings to be used for trusting the responder certificate
   * @param validityTime
   *          The point in time the responder certificate and the response
   *          signature shall be valid
   * @param chainingMode
   *          The chaining mode ("pkix" or "chain")
   * @param nonce
   *          The nonce sent with the request
   * @param nonceAdded
   *          Whether the nonce has been added to the request
   * @param sources
   *          The supplemental revocation sources
   * @param transactionId
   *          The transaction id used for logging
   * @return The trust result for the responder
   * @throws StatusCheckingException
   *          If the chaining mode is not supported
   */
  protected TrustResult checkResponderTrust(
		ReqCert reqCert,
        OCSPRevocationSource respSource,
        RevocationTrustProfile trustProfile,
        Date validityTime,
        String chainingMode,
        byte[] nonce,
        boolean nonceAdded,
        SupplementalRevocationSources sources,
        TransactionId transactionId) throws StatusCheckingException {

    if (respSource == null) {
      throw new NullPointerException("OCSP Source must not be null");
    }
    BasicOCSPResponse ocspResponse = respSource.getBasicResponse();
    if (ocspResponse == null) {
      throw new NullPointerException("OCSP basic response must not be null");
    }
    log.debug(transactionId, "Checking if OCSP responder is trusted", null);

    // Nonces are compared only for responses fetched here; a supplemental response was not
    // requested with this nonce.
    if (!respSource.isSupplemental()) {
      try {
    	byte[] responseNonce = ocspResponse.getNonce();
        if (responseNonce != null) {
          if (CryptoUtils.equalsBlock(nonce, responseNonce)) {
            log.debug(transactionId, "Nonce check OK", null);
          } else {
            log.warn(transactionId, "Nonce value received from responder does not match sent nonce value", null);
          }          
        } else {
          if (nonceAdded) {
            log.warn(transactionId, "Nonce not returned in server response", null);
          }
        }
      } catch (X509ExtensionInitException ex) {
          log.warn(transactionId, "Could not check nonce values", ex);
      }
    } else {
      respSource.setDownloadTime(null); // as we get the supplemental ocsp source
                                        // from the user
    }
    // Responder Certificate included?
    X509Certificate ocspResponderCertificate = respSource.getIssuer();
    Date ocspResponseTime = null;

    // "pkix" judges the responder at the download time, falling back to validityTime. "chain" uses
    // producedAt, else the entry's thisUpdate.
    if ("pkix".equalsIgnoreCase(chainingMode)) {
      // validityTime is OCSP download time
      ocspResponseTime = respSource.getDownloadTime();

      if (log.isDebugEnabled()) {
        if (ocspResponseTime == null) {
          log.debug(
            transactionId,
            "Chaining mode is \"" + chainingMode + "\", but no OCSP download time " +
            "available. Using original date (" + validityTime + ") for checking " +
            "OCSP issuer trust.",
            null);
        } else {
          log.debug(
            transactionId,
            "Chaining mode is \"" + chainingMode + "\", using OCSP download time (" + ocspResponseTime + ") for checking OCSP issuer trust.",
            null);
        }
      }

      ocspResponseTime = (ocspResponseTime == null) ? validityTime : ocspResponseTime;
    } else if ("chain".equalsIgnoreCase(chainingMode)) {
      // validityTime is producedAt or thisUpdate time.
      ocspResponseTime = getResponseTime(reqCert, ocspResponse, '\"' + chainingMode + '\"',  transactionId);
    } else {//unsupported chaining mode
      // Any other mode, including null, aborts the check.
      String errorString = "Chaining mode" + chainingMode + "not supported.";
      log.error(transactionId, errorString, null);
      throw new StatusCheckingException(errorString, null, getClass().getName() + ":" + 13);
    }

    if (ocspResponseTime == null) {
      ocspResponseTime = validityTime;

      if (log.isDebugEnabled()) {
        log.debug(
          transactionId,
          "No date information available from OCSP source, using original date (" + validityTime + ") for checking OCSP issuer trust.",
          null);
      }
    }

    // A responder certificate already set on the source is judged directly, and the response's
    // certificates are not searched.
    if (ocspResponderCertificate != null) {
      return trustProfile.isIssuerTrustedOCSPResponder(
        ocspResponderCertificate,
        ocspResponseTime,
        sources,
        hasNoCheckExtension(ocspResponderCertificate, transactionId),
        transactionId);
    }

    ResponderID responderId = ocspResponse.getResponderID();
    if (ocspResponse.containsCertificates()) {
      X509Certificate[] respCerts = ocspResponse.getCertificates();
      log.debug(transactionId, Integer.toString(respCerts.length) + " ocsp issuer candidate(s) included in response", null);
      // look for the responder certificate among the certificates of the response
      List candidates = findResponderCertificates(
    	respCerts,
        responderId,
        sources == null || !sources.useSupplementalRevocationSourcesOnly(),
        transactionId);
      if (candidates.size() > 0) {
        return findTrustedIssuer(candidates, respSource, trustProfile, ocspResponseTime, sources, transactionId);
      }
    }

    // we can proceed either because no certificate exists inside the response
    // or we have not been able to find them inside.
    log.debug(transactionId, "Trying to get ocsp issuer certificate from store", null);
    AuthorityKeyIdentifier aki = null;
    try {
      aki = (AuthorityKeyIdentifier) ocspResponse.getExtension(AuthorityKeyIdentifier.oid);
    } catch (X509ExtensionInitException ex) {
    	//ignore
    }
    // get responder from OCSP certificate store - by name or key hash
    X509Certificate[] issuerCertificates = null;
    // A ResponderID by name is resolved through the source. A key-hash ResponderID is resolved
    // through the key hash and the response's AuthorityKeyIdentifier, which may be null.
    if (responderId.byName()) {
      issuerCertificates = trustProfile.getIssuerCertificate(respSource, ocspResponseTime, transactionId);
    } else {
      issuerCertificates = trustProfile.getIssuerCertificate(responderId.getKeyHash(), aki, ocspResponseTime, transactionId);
    }
    log.debug(transactionId, "Found " + issuerCertificates.length + " ocsp issuer candidate(s)", null);
    return findTrustedIssuer(Arrays.asList(issuerCertificates), respSource, trustProfile, ocspResponseTime, sources, transactionId);
  }// checkResponderTrust

  /**
   * Returns producedAt, else the thisUpdate of the entry for reqCert, else null. The caller
   * replaces null with validityTime.
   */
  private Date getResponseTime(ReqCert reqCert, BasicOCSPResponse response, String chainingMode, TransactionId transactionId) {
	Date responseTime = response.getProducedAt();
	String timeField = "producedAt";
	if (responseTime == null) {
	  try {
		final SingleResponse singleResponse = response.getSingleResponse(reqCert);
		responseTime = singleResponse.getThisUpdate();
		timeField = "thisUpdate";
	  } catch (OCSPException ex) {
		  //ignore
	  }
	}
	log.debug(transactionId, "Chaining mode is " + chainingMode + ", using OCSP " + timeField + " (" + responseTime + ") for checking OCSP issuer trust.", null);
	return responseTime;
  }

  private boolean matchesPositiveResponder(
		  X509Certificate certificate, 
		  SingleResponse singleResponse, 
		  String responderURL, 
		  TransactionId transactionId)
  throws StatusCheckingException {
    // With no positive responders configured, or this url not among them and no "ALL" entry, no
    // CertHash is required.
    Set positiveResponders = configuration.getPositiveOCSPResponders();
    if (positiveResponders == null) {
      return true;
    }

	if (!(positiveResponders.contains("ALL")
      || positiveResponders.contains(responderURL))) {
      return true;
    }
	
	try {
	  // Any error reading or comparing the CertHash aborts the status check with an exception, not
	  // an error status.
	  CertHash certHash = (CertHash) singleResponse.getExtension(CertHash.oid);	
	  if (certHash != null) {
		log.debug(transactionId, "CertHash included in OCSP response.", null);
		if (certHash.identifiesCert(certificate)) {
		  log.debug(transactionId, "CertHash matches target certificate.", null);
		  return true;
		}  else {
		  log.debug(transactionId, "CertHash does not match target certificate.", null);
		  return false;
		}
	  } else {//no cert hash included
	    log.debug(transactionId, 
	      "Responder at uri \"" +
	      responderURL + 
	      "\" is configured as positive responder, " +
	      "but no CertHash included in response.",
	      null
	    );
	  }
	} catch (Exception ex) {
		log.error(transactionId, "Error checking CertHash extension of OCSP response.", ex);
		throw new StatusCheckingException("Error checking CertHash extension of OCSP response.", ex, getClass().getName() + ":");
	}
	// A positive responder that sends no CertHash is rejected.
	return false;
  }

}
