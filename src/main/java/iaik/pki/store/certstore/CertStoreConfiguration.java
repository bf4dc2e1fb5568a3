package iaik.pki.store.certstore;

/**
 * The default cert stores of the PKI module.
 */
public interface CertStoreConfiguration {
  /**
   * Holds one parameter set per cert store to create.
   */
  CertStoreParameters[] getParameters();
}
