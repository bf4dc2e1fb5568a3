package iaik.pki.store.revocation;

import iaik.logging.TransactionId;

import java.util.Collection;

/**
 * Fills a revocation source with data fetched from its uri.
 */
public interface RevocationInfoRetriever {

  /** @param certificates the certificates the data is wanted for */
  void update(RevocationSource source, Collection certificates, TransactionId transId) throws RevocationStoreException;
}
