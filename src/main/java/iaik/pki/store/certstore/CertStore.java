package iaik.pki.store.certstore;

import iaik.logging.TransactionId;
import iaik.x509.X509Certificate;

import java.util.Collection;

/**
 * A store of (untrusted) certificates, searched for issuer certificates.
 */
public interface CertStore {
  String getId();
  /**
   * CertInfoStore adds certificates only to stores that return false here.
   */
  boolean isReadOnly();
  void addCertificate(X509Certificate cert, TransactionId transId) throws CertStoreException;
  /** the certificates whose normalized subject name is the given one */
  Collection getCertificatesBySubjectDN(String normalizedName, TransactionId transId) throws CertStoreException;
}
