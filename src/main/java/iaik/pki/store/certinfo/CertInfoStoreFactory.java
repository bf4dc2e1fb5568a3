package iaik.pki.store.certinfo;

import iaik.pki.store.certstore.CertStore;

/**
 * Creates a CertInfoStore over cert stores.
 */
public class CertInfoStoreFactory {

  public static CertInfoStore getInstance(CertStore[] certStores) {
    // Each call creates a new CertInfoStore. Nothing is shared between calls.
    return new CertInfoStore(certStores);
  }
}
