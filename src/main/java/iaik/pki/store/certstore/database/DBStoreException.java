package iaik.pki.store.certstore.database;

import iaik.pki.PKIException;

/**
 * A database store could not be opened, read or written.
 */
public class DBStoreException extends PKIException {

  public DBStoreException(String message, Throwable cause, String id) {
    // id names the place that threw, such as a class name plus ":1".
    super(message, cause, id);
  }
}
