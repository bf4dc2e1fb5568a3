package iaik.xml.crypto.utils;

/**
 * Unchecked failure of a DOMUtils operation.
 */
public class DOMUtilsException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  /**
   * Takes only a message, so callers fold any underlying cause's text into it.
   */
  public DOMUtilsException(String message) {
    super(message);
  }
}
