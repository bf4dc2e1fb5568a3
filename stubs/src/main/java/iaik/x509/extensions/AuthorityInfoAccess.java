// Stand-in for the toolkit's AuthorityInfoAccess extension; parsed by BouncyCastle.
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import iaik.asn1.structures.AccessDescription;
import java.util.Enumeration;
import java.util.Vector;
import org.bouncycastle.asn1.ASN1Primitive;

public class AuthorityInfoAccess extends V3Extension {
  public static final ObjectID oid = new ObjectID("1.3.6.1.5.5.7.1.1", "AuthorityInfoAccess");
  public AuthorityInfoAccess(ASN1Primitive v) {
    super(v);
  }

  public Enumeration getAccessDescriptions() {
    Vector v = new Vector();
    for (org.bouncycastle.asn1.x509.AccessDescription ad
        : org.bouncycastle.asn1.x509.AuthorityInformationAccess.getInstance(value).getAccessDescriptions()) {
      v.add(new AccessDescription(ad));
    }
    return v.elements();
  }
}
