package iaik.pki.store.revocation;

import iaik.pki.PKIException;

/**
 * Revocation data could not be got or read.
 */
public class RevocationStoreException extends PKIException {

  public RevocationStoreException(String message, Throwable cause, String id) {
    // By the callers' convention, id is the throwing class name plus ":n".
    super(message, cause, id);
  }
}
