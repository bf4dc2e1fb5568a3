/*
 * Builds a new TrustStore from the profile's certificates on every call, with nothing cached
 * between calls.
 */
package iaik.pki.store.truststore;

import iaik.logging.TransactionId;
import iaik.pki.PKIException;

/**
 * Creates the TrustStore of a TrustStoreProfile.
 */
public class TrustStoreFactory {

  public static TrustStore getInstance(TrustStoreProfile profile, TransactionId transId) throws PKIException {
    return new TrustStore(profile);
  }
}
