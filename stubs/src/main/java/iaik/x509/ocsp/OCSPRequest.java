// Stand-in for the toolkit's OCSPRequest: holds the requests and the nonce (to be encoded with
// BouncyCastle's OCSPReqBuilder when OCSP requests are sent).
package iaik.x509.ocsp;

import iaik.x509.X509ExtensionException;

public class OCSPRequest {
  private Request[] requests;
  private byte[] nonce;

  public void setNonce(byte[] nonce) throws X509ExtensionException {
    this.nonce = nonce;
  }

  public void setRequestList(Request[] requests) {
    this.requests = requests;
  }
}
