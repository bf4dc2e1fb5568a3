// Stand-in for the toolkit's BasicOCSPResponse; wraps BouncyCastle's BasicOCSPResp, checks its
// signature with BouncyCastle's content verifier.
package iaik.x509.ocsp;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;

import java.security.PublicKey;
import java.util.Date;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;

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

  // the single response whose CertID equals the requested one
  public SingleResponse getSingleResponse(ReqCert reqCert) throws OCSPException {
    SingleResponse[] srs = getSingleResponses();
    for (int i = 0; i < srs.length; i++) {
      if (srs[i].getReqCert().getReqCert().equals(reqCert.getReqCert())) {
        return srs[i];
      }
    }
    throw new OCSPException("No single response for the requested certificate");
  }

  public ResponderID getResponderID() {
    return new ResponderID(resp.getResponderId().toASN1Primitive());
  }

  public Date getProducedAt() {
    return resp.getProducedAt();
  }

  public V3Extension getExtension(ObjectID oid) throws X509ExtensionInitException {
    Extension ext = resp.getExtension(new org.bouncycastle.asn1.ASN1ObjectIdentifier(oid.getID()));
    return ext == null ? null : V3Extension.create(oid.getID(), ext.getExtnValue().getOctets(), ext.isCritical());
  }

  // only the nonce extension is understood
  public boolean hasUnsupportedCriticalExtension() {
    return SingleResponse.hasUnsupported(resp.getCriticalExtensionOIDs());
  }

  // the nonce extension's value (its DER octet string), null if absent
  public byte[] getNonce() throws X509ExtensionInitException {
    Extension ext = resp.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
    return ext == null ? null : ext.getExtnValue().getOctets();
  }

  public boolean containsCertificates() {
    return resp.getCerts().length > 0;
  }

  public X509Certificate[] getCertificates() {
    X509CertificateHolder[] holders = resp.getCerts();
    X509Certificate[] certs = new X509Certificate[holders.length];
    try {
      for (int i = 0; i < holders.length; i++) {
        certs[i] = new X509Certificate(holders[i].getEncoded());
      }
    } catch (Exception ex) {
      throw new IllegalStateException(ex);
    }
    return certs;
  }

  // whether the response is signed with the given key
  public boolean verify(PublicKey key) {
    try {
      return resp.isSignatureValid(new JcaContentVerifierProviderBuilder().build(key));
    } catch (Exception ex) {
      return false;
    }
  }
}
