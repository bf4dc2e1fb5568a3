// Stand-in for the toolkit's NameConstraints extension; parsed by BouncyCastle.
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import org.bouncycastle.asn1.x509.GeneralSubtree;
import org.bouncycastle.asn1.ASN1Primitive;

public class NameConstraints extends V3Extension {
  public static final ObjectID oid = new ObjectID("2.5.29.30", "NameConstraints");
  private final org.bouncycastle.asn1.x509.NameConstraints nc;

  public NameConstraints(ASN1Primitive v) {
    super(v);
    nc = org.bouncycastle.asn1.x509.NameConstraints.getInstance(v);
  }

  // null when absent
  public GeneralSubtree[] getPermittedSubtrees() {
    return nc.getPermittedSubtrees();
  }

  // null when absent
  public GeneralSubtree[] getExcludedSubtrees() {
    return nc.getExcludedSubtrees();
  }
}
