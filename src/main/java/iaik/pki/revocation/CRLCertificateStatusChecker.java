/*
 * Gives one revocation status per certificate by trying CRL sources in a fixed order and stopping
 * at the first decisive answer. getDistributionPoints maps CRL URLs to the issuer name expected
 * there, and normalize makes issuer names comparable. getStatusFromCRL finds a trusted signer,
 * verifies the CRL and looks up the certificate. The status codes "Valid", "Invalid" and "Unknown"
 * decide whether to stop or continue. configure must have set the configuration and store first,
 * since the database and distribution point steps read both.
 */
package iaik.pki.revocation;

import iaik.asn1.structures.Name;
import iaik.logging.TransactionId;
import iaik.pki.revocation.dbcrl.config.DBCrlConfig;
import iaik.pki.store.revocation.CRLRevocationSource;
import iaik.pki.store.revocation.CRLRevocationSourceImpl;
import iaik.pki.store.revocation.DBCRLRevocationSource;
import iaik.pki.store.revocation.MemoryCRLRevocationSource;
import iaik.pki.store.revocation.RevocationFactory;
import iaik.pki.store.revocation.RevocationSource;
import iaik.pki.store.revocation.RevocationStoreException;
import iaik.pki.store.revocation.SupplementalRevocationSources;
import iaik.pki.store.revocation.dbcrl.util.RevokedCertificateDBEntry;
import iaik.pki.utils.NameUtils;
import iaik.pki.utils.UtilsException;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionException;
import iaik.x509.extensions.CRLDistributionPoints;

import java.security.PublicKey;
import java.security.cert.X509CRLEntry;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Checks the status of a certificate against the CRLs of its issuer: those the caller supplied,
 * then, unless only those may be used, the CRL in the configured CRL database, then the CRLs at
 * the configured alternative CRL distribution points or at the certificate's own. A CRL counts
 * only if its signer is trusted to issue CRLs and its signature verifies with that signer's key.
 */
class CRLCertificateStatusChecker extends AbstractRevocationChecker implements CertificateStatusChecker {

  public RevocationStatus getCertificateStatus(
      X509Certificate certificate,
      boolean isCaIssued,
      X509Certificate issuer,
      PublicKey issuerPublicKey,
      Date concernedDate,
      String chainingMode,
      SupplementalRevocationSources supplemental,
      RevocationTrustProfile trustProfile,
      RevocationProfile revocationProfile,
      TransactionId transactionId)
      throws X509ExtensionException, StatusCheckingException {

    // Keeps the best non-final answer so far: a good status from a supplied CRL, otherwise the
    // first status seen. It is returned only when no later source gives a final answer.
    OCSPRevocationStatus result = null;
    String issuerName;
    try {
      // Issuer names are compared in normalized form on both sides; a certificate whose issuer
      // cannot be normalized aborts the check.
      issuerName = NameUtils.getNormalizedName((Name)certificate.getIssuerDN());
    } catch (UtilsException ex) {
      throw new StatusCheckingException("Cannot normalize issuer name", ex, getClass().getName() + ":1");
    }
    if (supplemental != null && supplemental.getCrlRevocationSources() != null) {
      for (Iterator it = supplemental.getCrlRevocationSources().values().iterator(); it.hasNext(); ) {
        MemoryCRLRevocationSource source = (MemoryCRLRevocationSource)it.next();
        // Sources of other issuers are skipped, and a source whose issuer cannot be normalized
        // yields null and never matches.
        if (!issuerName.equals(normalize(source.getIssuerName(), null))) {
          continue;
        }
        OCSPRevocationStatus status = getStatusFromCRL(certificate, source, concernedDate, supplemental, trustProfile, transactionId);
        // a revoked status is final; a good one wins over an error
        if (status.getStatusCode().equals("Invalid")) {
          return status;
        }
        // If the first supplied CRL gives an error and the second a good status, the good one is
        // kept; a later error does not replace it.
        if (result == null || status.getStatusCode().equals("Valid")) {
          result = status;
        }
      }
    }
    // The database and distribution points are consulted only when the caller allows more than the
    // supplied sources, and only while no good status has been found.
    boolean online = supplemental == null || !supplemental.useSupplementalRevocationSourcesOnly();
    DBCrlConfig db = configuration.getDataBaseCRLConfig();
    if (online && db != null && (result == null || !result.getStatusCode().equals("Valid"))) {
      RevocationSource source = null;
      try {
        // The database is asked for the concerned date with a maximum age of 0; a store failure is
        // logged and treated as no source.
        source = revocationStore.getRevocationSource(db.getDbUrl(), "crldb", concernedDate, 0, certificate, null,
          false, null, transactionId);
      } catch (RevocationStoreException ex) {
        log.info(transactionId, "Cannot ask the CRL database", ex);
      }
      if (source != null) {
        OCSPRevocationStatus status = getStatusFromCRL(certificate, (CRLRevocationSource)source, concernedDate,
          supplemental, trustProfile, transactionId);
        // Any database answer whose code is not Unknown is final, whether good or revoked.
        if (!status.getStatusCode().equals("Unknown")) {
          return status;
        }
        if (result == null) {
          result = status;
        }
      }
    }
    if (online && (result == null || !result.getStatusCode().equals("Valid"))) {
      // URLs are tried in map order, so configured alternatives come before the certificate's own
      // points.
      Map dps = getDistributionPoints(certificate, issuer, concernedDate, issuerName);
      for (Iterator it = dps.entrySet().iterator(); it.hasNext(); ) {
        Map.Entry dp = (Map.Entry)it.next();
        String uri = (String)dp.getKey();
        RevocationSource source = null;
        try {
          source = revocationStore.getRevocationSource(uri, "crl", concernedDate,
            revocationProfile.getMaxRevocationAge(uri), certificate, null, false, null, transactionId);
        } catch (RevocationStoreException ex) {
          log.info(transactionId, "Cannot get CRL from \"" + uri + "\"", ex);
        }
        OCSPRevocationStatus status;
        if (source == null) {
          status = new ErrorRevocationStatus(concernedDate, "ServiceUnavailable");
        } else if (!dp.getValue().equals(normalize(((CRLRevocationSource)source).getIssuerName(), null))) {
          log.warn(transactionId, "CRL from \"" + uri + "\" is not issued by " + dp.getValue(), null);
          status = new ErrorRevocationStatus(concernedDate, "Unspecified");
        } else {
          status = getStatusFromCRL(certificate, (CRLRevocationSource)source, concernedDate, supplemental,
            trustProfile, transactionId);
        }
        // The first distribution point answer whose code is not Unknown ends the search; others
        // are only kept when nothing was found before.
        if (!status.getStatusCode().equals("Unknown")) {
          return status;
        }
        if (result == null) {
          result = status;
        }
      }
    }
    // When no source was reached at all, the result says that no service was configured.
    if (result == null) {
      log.debug(transactionId, "No CRL of the certificate's issuer available.", null);
      result = new ErrorRevocationStatus(concernedDate, "NoServiceConfigured");
    }
    return result;
  }

  /*
   * The CRL urls, each with the normalized name of the CRL issuer expected there: the configured
   * alternative CRL distribution points, else those of the certificate's CRLDistributionPoints.
   */
  protected Map getDistributionPoints(X509Certificate certificate, X509Certificate issuer, Date date, String issuerName)
      throws X509ExtensionException {
    // Insertion order is kept, so URLs are tried in the order listed. A repeated URL keeps its
    // first position but takes the last expected issuer.
    Map dps = new LinkedHashMap();
    Set alternative = configuration.getAlternativeDistributionPoints(certificate, issuer, date);
    for (Iterator it = alternative == null ? Collections.EMPTY_SET.iterator() : alternative.iterator(); it.hasNext(); ) {
      DistributionPoint dp = (DistributionPoint)it.next();
      // Only CRL distribution points count; other kinds from the configuration are skipped.
      if (dp instanceof CRLDistributionPointImpl) {
        // When a point names no CRL issuer, the certificate's own issuer is expected.
        dps.put(dp.getUri(), normalize(((CRLDistributionPointImpl)dp).getCrlIssuer(), issuerName));
      }
    }
    CRLDistributionPoints ext = (CRLDistributionPoints)certificate.getExtension(CRLDistributionPoints.oid);
    // The certificate's extension is used only when no configured alternative applies.
    if (dps.isEmpty() && ext != null) {
      for (Enumeration en = ext.getDistributionPoints(); en.hasMoreElements(); ) {
        iaik.asn1.structures.DistributionPoint dp = (iaik.asn1.structures.DistributionPoint)en.nextElement();
        String[] uris = dp.getUris();
        for (int i = 0; i < uris.length; i++) {
          dps.put(uris[i], normalize(dp.getCrlIssuerName(), issuerName));
        }
      }
    }
    return dps;
  }

  /* the normalized name, the default if there is none or it cannot be normalized */
  protected String normalize(Name name, String dflt) {
    try {
      // For example, a null CRL issuer with issuerName as the default yields the certificate
      // issuer's normalized name.
      return name == null ? dflt : NameUtils.getNormalizedName(name);
    } catch (UtilsException ex) {
      return dflt;
    }
  }

  /* The status the CRL of the source gives, an error if its signer is not trusted. */
  protected OCSPRevocationStatus getStatusFromCRL(X509Certificate certificate, CRLRevocationSource source,
      Date concernedDate, SupplementalRevocationSources supplemental, RevocationTrustProfile trustProfile,
      TransactionId transactionId) {
    // In-memory sources carry the parsed CRL. Any other source is verified through the source
    // itself and queried as a database source.
    X509CRL crl = source instanceof MemoryCRLRevocationSource ? ((MemoryCRLRevocationSource)source).getCRL() : null;
    X509Certificate[] signers = trustProfile.getIssuerCertificate(source, concernedDate, transactionId);
    TrustResult trust = null;
    // Candidate signers are tried in order until one is trusted and its key verifies the CRL. A
    // failed verification is logged and the next candidate is tried.
    for (int i = 0; i < signers.length && trust == null; i++) {
      TrustResult rc = trustProfile.isIssuerTrustedToIssueCRL(signers[i], concernedDate, supplemental, transactionId);
      if (rc.isCertificateTrusted()) {
        try {
          if (crl == null) {
            ((CRLRevocationSourceImpl)source).verify(rc.getPublicKey(), signers[i]);
          } else {
            crl.verify(rc.getPublicKey());
          }
          trust = rc;
        } catch (Exception ex) {
          log.info(transactionId, "CRL signature does not verify with key of " + signers[i].getSubjectDN(), null);
        }
      }
    }
    OCSPRevocationStatus status;
    // Without a trusted, verified signer the status is an error, whatever the CRL lists.
    if (trust == null) {
      log.warn(transactionId, "CRL signer not trusted thus setting revocation status to unknown", null);
      status = new ErrorRevocationStatus(concernedDate, "Unspecified");
    } else {
      Date revoked = null;
      int reason = 0;
      if (crl == null) {
        RevokedCertificateDBEntry entry = ((DBCRLRevocationSource)source).containsCertificate(certificate);
        if (entry != null) {
          revoked = entry.getRevocationDate();
          reason = entry.getReasonCode();
        }
      } else {
        X509CRLEntry entry = crl.getRevokedCertificate(certificate.getSerialNumber());
        if (entry != null) {
          revoked = entry.getRevocationDate();
          // The reason is the ordinal of the CRLReason enum, or 0 when the entry gives none.
          reason = entry.getRevocationReason() == null ? 0 : entry.getRevocationReason().ordinal();
        }
      }
      // Only a revocation on or before the concerned date counts; a certificate revoked after that
      // date is still reported good.
      if (revoked == null || revoked.after(concernedDate)) {
        status = new GoodRevocationStatus(concernedDate);
      } else {
        status = new RevokedRevocationStatus(concernedDate, reason, revoked);
      }
      // The signer's revocation info list is carried on with the status.
      status.setRevocationInfoList(trust.getRevocationInfoList());
    }
    // Every status from this method, error or not, records the certificate and source it came
    // from.
    status.setRevocationInfo(RevocationFactory.getInstance(transactionId).createRevocationInfo(certificate, source));
    return status;
  }
}
