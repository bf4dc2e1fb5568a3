// Stand-in for the toolkit's IssuingDistributionPoint extension; parsed by BouncyCastle.
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

import org.bouncycastle.asn1.ASN1Primitive;

public class IssuingDistributionPoint extends V3Extension {
  public static final ObjectID oid = new ObjectID("2.5.29.28", "IssuingDistributionPoint");
  public IssuingDistributionPoint(ASN1Primitive v) {
    super(v);
  }

  // the onlySomeReasons bits, -1 when absent
  public int getReasonFlags() {
    org.bouncycastle.asn1.x509.ReasonFlags r =
      org.bouncycastle.asn1.x509.IssuingDistributionPoint.getInstance(value).getOnlySomeReasons();
    return r == null ? -1 : r.intValue();
  }
}
