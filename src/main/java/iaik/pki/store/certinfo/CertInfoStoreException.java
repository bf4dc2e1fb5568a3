/*
 * Signals CertInfoStore failures with a message, an optional cause and an identifier string.
 */
package iaik.pki.store.certinfo;

import iaik.pki.PKIException;

/**
 * A CertInfoStore error.
 */
public class CertInfoStoreException extends PKIException {

  public CertInfoStoreException(String message, Throwable cause, String id) {
    super(message, cause, id);
  }
}
