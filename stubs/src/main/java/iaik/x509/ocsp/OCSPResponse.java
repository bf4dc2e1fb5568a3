// Stand-in for the toolkit's OCSPResponse; wraps BouncyCastle's OCSPResp.
package iaik.x509.ocsp;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPResp;

public class OCSPResponse {
  private final OCSPResp resp;

  public OCSPResponse(byte[] encoded) throws IOException {
    resp = new OCSPResp(encoded);
  }

  // the basic response, null for other response types
  public Response getResponse() {
    try {
      Object o = resp.getResponseObject();
      return o instanceof BasicOCSPResp ? new BasicOCSPResponse((BasicOCSPResp)o) : null;
    } catch (OCSPException ex) {
      throw new IllegalStateException(ex);
    }
  }

  public byte[] getEncoded() {
    try {
      return resp.getEncoded();
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
  }
}
