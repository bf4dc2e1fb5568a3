package iaik.pki.utils;

import iaik.pki.PKIException;

/**
 * An error in a utility (name normalization, certificate checks).
 */
public class UtilsException extends PKIException {

  /**
   * The id names the place that threw it, as the class name plus a colon and a number.
   */
  public UtilsException(String message, Throwable cause, String id) {
    super(message, cause, id);
  }
}
