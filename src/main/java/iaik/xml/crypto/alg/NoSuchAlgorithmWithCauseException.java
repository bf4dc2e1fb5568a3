package iaik.xml.crypto.alg;

import java.security.NoSuchAlgorithmException;

/**
 * A NoSuchAlgorithmException that names the algorithm and keeps its cause.
 */
public class NoSuchAlgorithmWithCauseException extends NoSuchAlgorithmException {

  private static final long serialVersionUID = 1L;

  /**
   * cause must not be null, since its message is read to build this one.
   */
  public NoSuchAlgorithmWithCauseException(String algorithm, Throwable cause) {
    super("Algorithm " + algorithm + " not available: " + cause.getMessage(), cause);
  }
}
