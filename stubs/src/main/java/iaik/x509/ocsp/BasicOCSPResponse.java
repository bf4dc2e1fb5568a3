// Stand-in for the toolkit's BasicOCSPResponse; wraps BouncyCastle's BasicOCSPResp.
package iaik.x509.ocsp;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionInitException;

import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.SingleResp;

public class BasicOCSPResponse implements Response {
  protected final BasicOCSPResp resp;

  public BasicOCSPResponse(BasicOCSPResp resp) {
    this.resp = resp;
  }

  public SingleResponse[] getSingleResponses() {
    SingleResp[] srs = resp.getResponses();
    SingleResponse[] ret = new SingleResponse[srs.length];
    for (int i = 0; i < srs.length; i++) {
      ret[i] = new SingleResponse(srs[i]);
    }
    return ret;
  }

  public ResponderID getResponderID() {
    return new ResponderID(resp.getResponderId().toASN1Primitive());
  }

  public V3Extension getExtension(ObjectID oid) throws X509ExtensionInitException {
    Extension ext = resp.getExtension(new org.bouncycastle.asn1.ASN1ObjectIdentifier(oid.getID()));
    return ext == null ? null : V3Extension.create(oid.getID(), ext.getExtnValue().getOctets(), ext.isCritical());
  }
}
