// Stand-in for the toolkit's CRLDistributionPoints extension; parsed by BouncyCastle.
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import iaik.asn1.structures.DistributionPoint;
import java.util.Enumeration;
import java.util.Vector;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.ASN1Primitive;

public class CRLDistributionPoints extends V3Extension {
  public static final ObjectID oid = new ObjectID("2.5.29.31", "CRLDistributionPoints");
  public CRLDistributionPoints(ASN1Primitive v) {
    super(v);
  }

  public Enumeration getDistributionPoints() {
    Vector v = new Vector();
    for (org.bouncycastle.asn1.x509.DistributionPoint dp : CRLDistPoint.getInstance(value).getDistributionPoints()) {
      v.add(new DistributionPoint(dp));
    }
    return v.elements();
  }
}
