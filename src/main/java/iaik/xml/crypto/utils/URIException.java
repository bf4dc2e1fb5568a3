package iaik.xml.crypto.utils;

/**
 * Thrown when a string is no URI reference or cannot be resolved.
 */
public class URIException extends Exception {

  /**
   * Kept fixed so serialized instances stay readable when the class changes.
   */
  private static final long serialVersionUID = 1L;

  public URIException(String message) {
    super(message);
  }
}
