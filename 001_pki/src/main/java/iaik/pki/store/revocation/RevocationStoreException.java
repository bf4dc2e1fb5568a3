package iaik.pki.store.revocation;

import iaik.pki.PKIException;

/**
 * A revocation store or source error.
 */
public class RevocationStoreException extends PKIException {

  public RevocationStoreException(String message, Throwable cause, String id) {
    super(message, cause, id);
  }
}
