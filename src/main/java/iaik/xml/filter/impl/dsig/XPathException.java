package iaik.xml.filter.impl.dsig;

/**
 * An XPath expression could not be compiled or evaluated.
 */
public class XPathException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * The JAXP exception is kept as the cause.
   */
  public XPathException(String message, Throwable cause) {
    super(message, cause);
  }
}
