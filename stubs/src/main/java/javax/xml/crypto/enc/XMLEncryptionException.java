package javax.xml.crypto.enc;

/**
 * Stand-in for the JSR 106 encryption and decryption error (the JDK lacks javax.xml.crypto.enc).
 */
public class XMLEncryptionException extends Exception {

  private static final long serialVersionUID = 1L;

  public XMLEncryptionException(String message) {
    super(message);
  }

  public XMLEncryptionException(String message, Throwable cause) {
    super(message, cause);
  }
}
