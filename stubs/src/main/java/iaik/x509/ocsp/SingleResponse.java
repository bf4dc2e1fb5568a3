// Stand-in for the toolkit's OCSP SingleResponse; wraps BouncyCastle's SingleResp.
package iaik.x509.ocsp;

import org.bouncycastle.cert.ocsp.SingleResp;

public class SingleResponse {
  protected final SingleResp resp;

  public SingleResponse(SingleResp resp) {
    this.resp = resp;
  }

  public ReqCert getReqCert() {
    return new ReqCert(ReqCert.certID, new CertID(resp.getCertID().toASN1Primitive()));
  }
}
