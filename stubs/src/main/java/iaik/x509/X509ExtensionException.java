// Stand-in for the toolkit's X509ExtensionException: a checked extension error.
package iaik.x509;

public class X509ExtensionException extends Exception {
  public X509ExtensionException(String msg) {
    super(msg);
  }

  public X509ExtensionException(String msg, Throwable cause) {
    super(msg, cause);
  }
}
