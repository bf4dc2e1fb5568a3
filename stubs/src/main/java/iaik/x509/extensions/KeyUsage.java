// Stand-in for the toolkit's KeyUsage extension; parsed by BouncyCastle.
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

import org.bouncycastle.asn1.ASN1Primitive;

public class KeyUsage extends V3Extension {
  public static final ObjectID oid = new ObjectID("2.5.29.15", "KeyUsage");
  public static final int keyCertSign = org.bouncycastle.asn1.x509.KeyUsage.keyCertSign;

  public KeyUsage(ASN1Primitive v) {
    super(v);
  }

  // usage is one of the bit masks above
  public boolean isSet(int usage) {
    return org.bouncycastle.asn1.x509.KeyUsage.getInstance(value).hasUsages(usage);
  }
}
