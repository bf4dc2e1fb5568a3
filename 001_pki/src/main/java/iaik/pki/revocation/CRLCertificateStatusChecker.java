package iaik.pki.revocation;

import iaik.asn1.structures.Name;
import iaik.logging.TransactionId;
import iaik.pki.store.revocation.MemoryCRLRevocationSource;
import iaik.pki.store.revocation.RevocationFactory;
import iaik.pki.store.revocation.SupplementalRevocationSources;
import iaik.pki.utils.NameUtils;
import iaik.pki.utils.UtilsException;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;

import java.security.PublicKey;
import java.security.cert.X509CRLEntry;
import java.util.Date;
import java.util.Iterator;

/**
 * Checks the status of a certificate against the CRLs of its issuer. A CRL counts only if its
 * signer is trusted to issue CRLs and its signature verifies with that signer's key.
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
      throws StatusCheckingException {

    OCSPRevocationStatus result = null;
    if (supplemental != null && supplemental.getCrlRevocationSources() != null) {
      String issuerName;
      try {
        issuerName = NameUtils.getNormalizedName((Name)certificate.getIssuerDN());
      } catch (UtilsException ex) {
        throw new StatusCheckingException("Cannot normalize issuer name", ex, getClass().getName() + ":1");
      }
      for (Iterator it = supplemental.getCrlRevocationSources().values().iterator(); it.hasNext(); ) {
        MemoryCRLRevocationSource source = (MemoryCRLRevocationSource)it.next();
        try {
          if (!issuerName.equals(NameUtils.getNormalizedName(source.getIssuerName()))) {
            continue;
          }
        } catch (UtilsException ex) {
          continue;
        }
        OCSPRevocationStatus status = getStatusFromCRL(certificate, source, concernedDate, supplemental, trustProfile, transactionId);
        // a revoked status is final; a good one wins over an error
        if (status.getStatusCode().equals("Invalid")) {
          return status;
        }
        if (result == null || status.getStatusCode().equals("Valid")) {
          result = status;
        }
      }
    }
    if (result == null) {
      log.debug(transactionId, "No CRL of the certificate's issuer available.", null);
      result = new ErrorRevocationStatus(concernedDate, "NoServiceConfigured");
    }
    return result;
  }

  /* The status the CRL of the source gives, an error if its signer is not trusted. */
  protected OCSPRevocationStatus getStatusFromCRL(X509Certificate certificate, MemoryCRLRevocationSource source,
      Date concernedDate, SupplementalRevocationSources supplemental, RevocationTrustProfile trustProfile,
      TransactionId transactionId) {
    X509CRL crl = source.getCRL();
    X509Certificate[] signers = trustProfile.getIssuerCertificate(source, concernedDate, transactionId);
    TrustResult trust = null;
    for (int i = 0; i < signers.length && trust == null; i++) {
      TrustResult rc = trustProfile.isIssuerTrustedToIssueCRL(signers[i], concernedDate, supplemental, transactionId);
      if (rc.isCertificateTrusted()) {
        try {
          crl.verify(rc.getPublicKey());
          trust = rc;
        } catch (Exception ex) {
          log.info(transactionId, "CRL signature does not verify with key of " + signers[i].getSubjectDN(), null);
        }
      }
    }
    OCSPRevocationStatus status;
    if (trust == null) {
      log.warn(transactionId, "CRL signer not trusted thus setting revocation status to unknown", null);
      status = new ErrorRevocationStatus(concernedDate, "Unspecified");
    } else {
      X509CRLEntry entry = crl.getRevokedCertificate(certificate.getSerialNumber());
      if (entry == null || entry.getRevocationDate().after(concernedDate)) {
        status = new GoodRevocationStatus(concernedDate);
      } else {
        int reason = entry.getRevocationReason() == null ? 0 : entry.getRevocationReason().ordinal();
        status = new RevokedRevocationStatus(concernedDate, reason, entry.getRevocationDate());
      }
      status.setRevocationInfoList(trust.getRevocationInfoList());
    }
    status.setRevocationInfo(RevocationFactory.getInstance(transactionId).createRevocationInfo(certificate, source));
    return status;
  }
}
