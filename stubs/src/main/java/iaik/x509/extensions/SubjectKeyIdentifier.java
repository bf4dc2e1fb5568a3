// Stand-in for the toolkit's SubjectKeyIdentifier extension; parsed by BouncyCastle.
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

import org.bouncycastle.asn1.ASN1Primitive;

public class SubjectKeyIdentifier extends V3Extension {
  public static final ObjectID oid = new ObjectID("2.5.29.14", "SubjectKeyIdentifier");
  public SubjectKeyIdentifier(ASN1Primitive v) {
    super(v);
  }

  public byte[] get() {
    return org.bouncycastle.asn1.x509.SubjectKeyIdentifier.getInstance(value).getKeyIdentifier();
  }
}
