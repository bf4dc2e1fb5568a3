/*
 * Combines the OCSP and CRL checkers behind one CertificateStatusChecker, both configured from the
 * same RevocationConfiguration. A lookup walks the profile's preferred service order and returns
 * the first Valid or Invalid status. Unknown statuses and exceptions are collected along the way.
 * Only when no service decides does the method fall back to a kept Unknown status or, failing
 * that, an exception.
 */
package iaik.pki.revocation;

import iaik.logging.TransactionId;
import iaik.pki.store.revocation.RevocationStore;
import iaik.pki.store.revocation.SupplementalRevocationSources;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionException;

import java.security.PublicKey;
import java.util.Date;

/**
 * Asks the OCSP and the CRL checker in the order the RevocationProfile prefers, until one finds
 * the certificate good or revoked; otherwise the first error status with data behind it counts.
 */
public class DefaultCertificateStatusChecker extends AbstractRevocationChecker implements CertificateStatusChecker {

  protected OCSPCertificateStatusChecker ocspChecker_ = new OCSPCertificateStatusChecker();
  protected CRLCertificateStatusChecker crlChecker_ = new CRLCertificateStatusChecker();

  public DefaultCertificateStatusChecker(RevocationConfiguration configuration) {
    // Both checkers are configured with this same store instance.
    RevocationStore store = new RevocationStore(configuration);
    ocspChecker_.configure(configuration, store);
    crlChecker_.configure(configuration, store);
  }

  public RevocationStatus getCertificateStatus(X509Certificate certificate, boolean isCaIssued,
      X509Certificate issuer, PublicKey issuerPublicKey, Date concernedDate, String chainingMode,
      SupplementalRevocationSources supplemental, RevocationTrustProfile trustProfile,
      RevocationProfile revocationProfile, TransactionId transactionId)
      throws X509ExtensionException, StatusCheckingException {
    String[] services = revocationProfile.getPreferredServiceOrder();
    RevocationStatus status = null;
    StatusCheckingException error = null;
    for (int i = 0; i < services.length; i++) {
      // Names other than "ocsp" and "crl" are skipped; an order with neither of them ends in the
      // "No revocation service configured" exception.
      CertificateStatusChecker checker = "ocsp".equals(services[i]) ? ocspChecker_
        : "crl".equals(services[i]) ? crlChecker_ : null;
      if (checker == null) {
        continue;
      }
      try {
        RevocationStatus s = checker.getCertificateStatus(certificate, isCaIssued, issuer, issuerPublicKey,
          concernedDate, chainingMode, supplemental, trustProfile, revocationProfile, transactionId);
        if (!s.getStatusCode().equals("Unknown")) {
          return s;
        }
        // the first error tells most, unless that service had no data
        if (status == null || "NoServiceConfigured".equals(((ErrorRevocationStatus)status).getReason())) {
          status = s;
        }
      } catch (StatusCheckingException ex) {
        log.debug(transactionId, "No " + services[i] + " status: " + ex.getMessage(), null);
        // Only the last exception is kept, and it is thrown only if no service returned a status
        // at all.
        error = ex;
      }
    }
    if (status == null) {
      throw error != null ? error
        : new StatusCheckingException("No revocation service configured", null, getClass().getName() + ":1");
    }
    return status;
  }
}
