// Stand-in for the toolkit's CertificatePolicies extension; parsed by BouncyCastle.
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.ASN1Primitive;

public class CertificatePolicies extends V3Extension {
  public static final ObjectID oid = new ObjectID("2.5.29.32", "CertificatePolicies");
  public CertificatePolicies(ASN1Primitive v) {
    super(v);
  }

  public PolicyInformation[] getPolicyInformation() {
    return org.bouncycastle.asn1.x509.CertificatePolicies.getInstance(value).getPolicyInformation();
  }
}
