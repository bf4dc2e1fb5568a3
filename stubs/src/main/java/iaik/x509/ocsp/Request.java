// Stand-in for the toolkit's OCSP Request: one certificate reference of an OCSPRequest.
package iaik.x509.ocsp;

public class Request {
  private final ReqCert reqCert;

  public Request(ReqCert reqCert) {
    this.reqCert = reqCert;
  }

  public ReqCert getReqCert() {
    return reqCert;
  }
}
