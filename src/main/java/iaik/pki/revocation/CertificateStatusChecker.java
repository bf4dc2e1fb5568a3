/*
 * Declares the single-certificate revocation lookup that DefaultCertificateStatusChecker and its
 * OCSP and CRL checkers share. It takes the certificate with its issuer and issuer key, the date
 * in question, the chaining mode, extra revocation sources, both profiles and a transaction id for
 * logging.
 */
package iaik.pki.revocation;

import iaik.logging.TransactionId;
import iaik.pki.store.revocation.SupplementalRevocationSources;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionException;

import java.security.PublicKey;
import java.util.Date;

/**
 * Checks the revocation status of one certificate of a chain.
 */
public interface CertificateStatusChecker {
  RevocationStatus getCertificateStatus(X509Certificate cert, boolean isCaIssued, X509Certificate issuer,
    PublicKey issuerPublicKey, Date concernedDate, String chainingMode,
    SupplementalRevocationSources supplementalSources, RevocationTrustProfile trustProfile,
    RevocationProfile revocationProfile, TransactionId transId)
    throws X509ExtensionException, StatusCheckingException;
}
