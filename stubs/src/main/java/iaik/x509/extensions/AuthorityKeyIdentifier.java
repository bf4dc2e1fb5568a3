// Stand-in for the toolkit's AuthorityKeyIdentifier extension; parsed by BouncyCastle.
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import iaik.asn1.structures.GeneralNames;
import java.math.BigInteger;
import org.bouncycastle.asn1.ASN1Primitive;

public class AuthorityKeyIdentifier extends V3Extension {
  public static final ObjectID oid = new ObjectID("2.5.29.35", "AuthorityKeyIdentifier");
  private final org.bouncycastle.asn1.x509.AuthorityKeyIdentifier aki;

  public AuthorityKeyIdentifier(ASN1Primitive v) {
    super(v);
    aki = org.bouncycastle.asn1.x509.AuthorityKeyIdentifier.getInstance(v);
  }

  public byte[] getKeyIdentifier() {
    return aki.getKeyIdentifierObject() == null ? null : aki.getKeyIdentifierObject().getOctets();
  }

  // null when the field is absent
  public GeneralNames getAuthorityCertIssuer() {
    return aki.getAuthorityCertIssuer() == null ? null : new GeneralNames(aki.getAuthorityCertIssuer());
  }

  public BigInteger getAuthorityCertSerialNumber() {
    return aki.getAuthorityCertSerialNumber();
  }
}
