// Stand-in for the toolkit's InhibitAnyPolicy extension; parsed by BouncyCastle.
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Primitive;

public class InhibitAnyPolicy extends V3Extension {
  public static final ObjectID oid = new ObjectID("2.5.29.54", "InhibitAnyPolicy");
  public InhibitAnyPolicy(ASN1Primitive v) {
    super(v);
  }

  public int getSkipCerts() {
    return ASN1Integer.getInstance(value).intValueExact();
  }
}
