// Stand-in for the toolkit's SubjectAltName extension; parsed by BouncyCastle.
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import iaik.asn1.structures.GeneralNames;
import org.bouncycastle.asn1.ASN1Primitive;

public class SubjectAltName extends V3Extension {
  public static final ObjectID oid = new ObjectID("2.5.29.17", "SubjectAltName");
  public SubjectAltName(ASN1Primitive v) {
    super(v);
  }

  public GeneralNames getGeneralNames() {
    return new GeneralNames(org.bouncycastle.asn1.x509.GeneralNames.getInstance(value));
  }
}
