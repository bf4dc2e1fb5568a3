package iaik.pki;

/**
 * Base exception of the PKI module; carries an id naming the place it was thrown.
 */
public class PKIException extends Exception {

  protected String id;

  /**
   * The id is free text. PKIModuleImpl passes its class name, a colon and a number.
   */
  public PKIException(String message, Throwable cause, String id) {
    super(message, cause);
    this.id = id;
  }

  public String getId() {
    return id;
  }
}
