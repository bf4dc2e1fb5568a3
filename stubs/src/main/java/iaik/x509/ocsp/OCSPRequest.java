// Stand-in for the toolkit's OCSPRequest: holds the requests and the nonce, encoded with
// BouncyCastle's OCSPReqBuilder.
package iaik.x509.ocsp;

import iaik.x509.X509ExtensionException;

import java.io.IOException;

import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;

public class OCSPRequest {
  private Request[] requests;
  private byte[] nonce;

  public void setNonce(byte[] nonce) throws X509ExtensionException {
    this.nonce = nonce;
  }

  public void setRequestList(Request[] requests) {
    this.requests = requests;
  }

  public Request[] getRequestList() {
    return requests;
  }

  // the DER encoding; the nonce is the extension's value as given
  public byte[] getEncoded() throws IOException {
    OCSPReqBuilder b = new OCSPReqBuilder();
    for (Request r : requests) {
      b.addRequest(new CertificateID(((CertID)r.getReqCert().getReqCert()).id));
    }
    if (nonce != null) {
      b.setRequestExtensions(new Extensions(new Extension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce, false, nonce)));
    }
    try {
      return b.build().getEncoded();
    } catch (org.bouncycastle.cert.ocsp.OCSPException ex) {
      throw new IOException(ex);
    }
  }
}
