// Stand-in for the toolkit's ExtendedKeyUsage extension; parsed by BouncyCastle.
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.ASN1Primitive;

public class ExtendedKeyUsage extends V3Extension {
  public static final ObjectID oid = new ObjectID("2.5.29.37", "ExtendedKeyUsage");
  public static final ObjectID ocspSigning = new ObjectID(KeyPurposeId.id_kp_OCSPSigning.getId(), "ocspSigning");

  public ExtendedKeyUsage(ASN1Primitive v) {
    super(v);
  }

  public ObjectID[] getKeyPurposeIDs() {
    KeyPurposeId[] ids = org.bouncycastle.asn1.x509.ExtendedKeyUsage.getInstance(value).getUsages();
    ObjectID[] ret = new ObjectID[ids.length];
    for (int i = 0; i < ids.length; i++) {
      ret[i] = new ObjectID(ids[i].getId());
    }
    return ret;
  }
}
