// Stand-in for the toolkit's OCSPException: a checked OCSP error (wraps BouncyCastle's ones).
package iaik.x509.ocsp;

public class OCSPException extends Exception {
  public OCSPException(String msg) {
    super(msg);
  }
}
