// Stand-in for the toolkit's X509ExtensionInitException: an extension that cannot be parsed.
package iaik.x509;

public class X509ExtensionInitException extends X509ExtensionException {
  public X509ExtensionInitException(String msg, Throwable cause) {
    super(msg, cause);
  }
}
