// Stand-in for the toolkit's PolicyConstraints extension; parsed by BouncyCastle.
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

import org.bouncycastle.asn1.ASN1Primitive;

public class PolicyConstraints extends V3Extension {
  public static final ObjectID oid = new ObjectID("2.5.29.36", "PolicyConstraints");
  private final org.bouncycastle.asn1.x509.PolicyConstraints pc;

  public PolicyConstraints(ASN1Primitive v) {
    super(v);
    pc = org.bouncycastle.asn1.x509.PolicyConstraints.getInstance(v);
  }

  // -1 when absent
  public int getRequireExplicitPolicy() {
    return pc.getRequireExplicitPolicyMapping() == null ? -1 : pc.getRequireExplicitPolicyMapping().intValue();
  }

  // -1 when absent
  public int getInhibitPolicyMapping() {
    return pc.getInhibitPolicyMapping() == null ? -1 : pc.getInhibitPolicyMapping().intValue();
  }
}
