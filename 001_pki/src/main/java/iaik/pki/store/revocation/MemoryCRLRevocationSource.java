package iaik.pki.store.revocation;

import iaik.logging.TransactionId;
import iaik.x509.X509CRL;

/**
 * A CRL given by the caller, held in memory.
 */
public interface MemoryCRLRevocationSource extends CRLRevocationSource {
  X509CRL getCRL();
  void setCRL(X509CRL crl, TransactionId transId);
  void setIsSupplemental();
}
