package iaik.pki.store.revocation;

import iaik.logging.TransactionId;
import iaik.x509.X509Certificate;

import java.util.Date;
import java.util.Vector;

/**
 * Hands out the revocation data for a distribution point. Caller-supplied data is handed back as
 * given; data from other places is not fetched here.
 */
public class RevocationStore {

  public RevocationSource getRevocationSource(String uri, String type, Date validityTime, long maxAge,
      X509Certificate cert, OCSPRevocationSource supplementalSource, boolean supplementalOnly,
      Vector ocspRequests, TransactionId transId) throws RevocationStoreException {
    return supplementalSource;
  }
}
