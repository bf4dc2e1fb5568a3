// Stand-in for the toolkit's PolicyMappings extension; parsed by BouncyCastle.
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Primitive;

public class PolicyMappings extends V3Extension {
  public static final ObjectID oid = new ObjectID("2.5.29.33", "PolicyMappings");
  public PolicyMappings(ASN1Primitive v) {
    super(v);
  }

  // pairs of {issuerDomainPolicy, subjectDomainPolicy}
  public String[][] getMappings() {
    ASN1Sequence seq = ASN1Sequence.getInstance(value);
    String[][] ret = new String[seq.size()][];
    for (int i = 0; i < ret.length; i++) {
      ASN1Sequence m = ASN1Sequence.getInstance(seq.getObjectAt(i));
      ret[i] = new String[] { ASN1ObjectIdentifier.getInstance(m.getObjectAt(0)).getId(),
                              ASN1ObjectIdentifier.getInstance(m.getObjectAt(1)).getId() };
    }
    return ret;
  }
}
