/*
 * Decides whether a certificate may sign CRLs, delta CRLs or OCSP responses at a date, answering
 * with a TrustResult that carries the key and revocation infos. Also finds candidate issuer
 * certificates for revocation data.
 */
package iaik.pki.revocation;

import iaik.logging.TransactionId;
import iaik.pki.store.revocation.RevocationSource;
import iaik.pki.store.revocation.SupplementalRevocationSources;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.AuthorityKeyIdentifier;

import java.util.Date;

/**
 * Decides which signers of revocation data are trusted and finds their certificates.
 */
public interface RevocationTrustProfile {
  TrustResult isIssuerTrustedToIssueCRL(X509Certificate crlIssuer, Date validityDate,
    SupplementalRevocationSources sources, TransactionId tId);
  TrustResult isIssuerTrustedToIssueDeltaCRL(X509Certificate deltaCRLIssuer, Date validityDate,
    SupplementalRevocationSources sources, TransactionId tId);
  /**
   * Unlike the CRL checks, also takes whether the responder certificate carries the OCSP no-check
   * extension.
   */
  TrustResult isIssuerTrustedOCSPResponder(X509Certificate responderCert, Date validationDate,
    SupplementalRevocationSources sources, boolean containsNoCheckExt, TransactionId tId);
  X509Certificate[] getIssuerCertificate(RevocationSource revocationSource, Date validityDate, TransactionId tId);
  /**
   * Finds issuers by an issuer hash and authority key identifier instead of by revocation source.
   */
  X509Certificate[] getIssuerCertificate(byte[] issuerHash, AuthorityKeyIdentifier authKeyID,
    Date validityDate, TransactionId tId);
}
