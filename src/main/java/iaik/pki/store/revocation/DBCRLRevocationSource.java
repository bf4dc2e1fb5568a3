package iaik.pki.store.revocation;

import iaik.pki.store.revocation.dbcrl.util.RevokedCertificateDBEntry;
import iaik.x509.X509Certificate;

import java.math.BigInteger;

/**
 * A CRL source answering from the CRLs kept in a database.
 */
public interface DBCRLRevocationSource extends CRLRevocationSource {

  /** the stored entry of the certificate, null if it is not revoked */
  RevokedCertificateDBEntry containsCertificate(X509Certificate cert);

  /** @return if an entry was removed */
  boolean removeRevokedCertificateEntry(BigInteger serialNumber, String issuerName);

  X509Certificate getIssuerCert();
}
