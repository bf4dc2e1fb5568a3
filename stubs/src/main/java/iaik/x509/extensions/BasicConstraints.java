// Stand-in for the toolkit's BasicConstraints extension; parsed by BouncyCastle.
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

import org.bouncycastle.asn1.ASN1Primitive;

public class BasicConstraints extends V3Extension {
  public static final ObjectID oid = new ObjectID("2.5.29.19", "BasicConstraints");
  private final org.bouncycastle.asn1.x509.BasicConstraints bc;

  public BasicConstraints(ASN1Primitive v) {
    super(v);
    bc = org.bouncycastle.asn1.x509.BasicConstraints.getInstance(v);
  }

  public boolean ca() {
    return bc.isCA();
  }

  // -1 when no constraint is given
  public int getPathLenConstraint() {
    return bc.getPathLenConstraint() == null ? -1 : bc.getPathLenConstraint().intValue();
  }
}
