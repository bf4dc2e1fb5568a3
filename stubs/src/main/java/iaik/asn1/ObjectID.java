// Stand-in for the ASN.1 library's ObjectID; wraps BouncyCastle's ASN1ObjectIdentifier.
package iaik.asn1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;

public class ObjectID {
  private static final Map<String, String> NAMES = new ConcurrentHashMap<>();

  public static final ObjectID ocsp = new ObjectID(X509ObjectIdentifiers.id_ad_ocsp.getId(), "ocsp");
  public static final ObjectID caIssuers = new ObjectID(X509ObjectIdentifiers.id_ad_caIssuers.getId(), "caIssuers");

  private final ASN1ObjectIdentifier oid;

  public ObjectID(String id) {
    oid = new ASN1ObjectIdentifier(id).intern();
  }

  public ObjectID(String id, String name) {
    this(id);
    NAMES.put(id, name);
  }

  public static ObjectID getObjectID(String id) {
    return new ObjectID(id);
  }

  public String getID() {
    return oid.getId();
  }

  public String getName() {
    return NAMES.getOrDefault(oid.getId(), oid.getId());
  }

  public boolean equals(Object o) {
    return o instanceof ObjectID && ((ObjectID)o).oid.equals(oid);
  }

  public int hashCode() {
    return oid.hashCode();
  }

  public String toString() {
    return getName();
  }
}
