// Stand-in for the toolkit's OCSP ReqCert: the certificate reference of a request (a CertID).
package iaik.x509.ocsp;

public class ReqCert {
  public static final int certID = 0;

  private final int type;
  private final Object reqCert;

  public ReqCert(int type, Object reqCert) {
    this.type = type;
    this.reqCert = reqCert;
  }

  public Object getReqCert() {
    return reqCert;
  }
}
