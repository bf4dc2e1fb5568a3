package iaik.pki.store.certstore;

/**
 * Parameters that create a cert store (see GenericCertStoreParameters).
 */
public interface CertStoreParameters {
  String getId();
  /**
   * Decides whether the created store accepts added certificates.
   */
  boolean isReadOnly();
  /** "memory" */
  String getType();
}
