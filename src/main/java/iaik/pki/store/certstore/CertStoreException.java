/*
 * Signals cert store failures with a message, an optional cause and an identifier string.
 */
package iaik.pki.store.certstore;

import iaik.pki.PKIException;

/**
 * A cert store error.
 */
public class CertStoreException extends PKIException {

  public CertStoreException(String message, Throwable cause, String id) {
    super(message, cause, id);
  }
}
