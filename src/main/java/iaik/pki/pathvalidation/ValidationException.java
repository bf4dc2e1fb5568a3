/*
 * Path validation error carrying a message, a cause and an identifier, all passed on to
 * PKIException.
 */
package iaik.pki.pathvalidation;

import iaik.pki.PKIException;

/**
 * An error during path validation.
 */
public class ValidationException extends PKIException {

  public ValidationException(String message, Throwable cause, String id) {
    super(message, cause, id);
  }
}
