// Stand-in for the toolkit's OCSP SingleResponse; wraps BouncyCastle's SingleResp.
package iaik.x509.ocsp;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.ocsp.extensions.commonpki.CertHash;

import java.util.Date;
import java.util.Set;

import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.ocsp.SingleResp;

public class SingleResponse {
  protected final SingleResp resp;

  public SingleResponse(SingleResp resp) {
    this.resp = resp;
  }

  public ReqCert getReqCert() {
    return new ReqCert(ReqCert.certID, new CertID(resp.getCertID().toASN1Primitive()));
  }

  public CertStatus getCertStatus() {
    return new CertStatus(resp.getCertStatus());
  }

  public Date getThisUpdate() {
    return resp.getThisUpdate();
  }

  // null if the responder always has newer information
  public Date getNextUpdate() {
    return resp.getNextUpdate();
  }

  public V3Extension getExtension(ObjectID oid) throws X509ExtensionInitException {
    Extension ext = resp.getExtension(new org.bouncycastle.asn1.ASN1ObjectIdentifier(oid.getID()));
    return ext == null ? null : V3Extension.create(oid.getID(), ext.getExtnValue().getOctets(), ext.isCritical());
  }

  // only CertHash and the nonce are understood
  public boolean hasUnsupportedCriticalExtension() {
    return hasUnsupported(resp.getCriticalExtensionOIDs());
  }

  static boolean hasUnsupported(Set critical) {
    for (Object oid : critical) {
      if (!oid.equals(OCSPObjectIdentifiers.id_pkix_ocsp_nonce) && !oid.toString().equals(CertHash.oid.getID())) {
        return true;
      }
    }
    return false;
  }
}
