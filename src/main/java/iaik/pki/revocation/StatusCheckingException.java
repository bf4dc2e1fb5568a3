package iaik.pki.revocation;

import iaik.pki.PKIException;

/**
 * An error while checking the revocation status of a certificate.
 */
public class StatusCheckingException extends PKIException {

  public StatusCheckingException(String message, Throwable cause, String id) {
    // id names the place that threw, such as a class name plus ":1".
    super(message, cause, id);
  }
}
