package iaik.pki.store.certstore;

import iaik.logging.TransactionId;

/**
 * Creates cert stores from their parameters; the type "memory" is supported.
 */
public class CertStoreFactory {

  public static CertStore getInstance(CertStoreParameters parameters, TransactionId transId)
      throws CertStoreException {
    // The type is matched ignoring case. Any other type, including null, throws.
    if ("memory".equalsIgnoreCase(parameters.getType())) {
      return new MemoryCertStore(parameters);
    }
    throw new CertStoreException("Unsupported cert store type: " + parameters.getType(), null,
      CertStoreFactory.class.getName() + ":1");
  }
}
