// Stand-in for the ASN.1 library's AlgorithmID; wraps BouncyCastle's AlgorithmIdentifier, equal by OID.
package iaik.asn1.structures;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class AlgorithmID {
  public static final AlgorithmID sha1 = new AlgorithmID(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1, DERNull.INSTANCE));
  public static final AlgorithmID sha256 = new AlgorithmID(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE));

  private final AlgorithmIdentifier algId;

  public AlgorithmID(AlgorithmIdentifier algId) {
    this.algId = algId;
  }

  // the JCA names this stand-in knows; null for any other
  public static AlgorithmID getAlgorithmID(String name) {
    String n = name.toUpperCase().replace("-", "");
    return n.equals("SHA") || n.equals("SHA1") ? sha1 : n.equals("SHA256") ? sha256 : null;
  }

  public AlgorithmIdentifier toASN1() {
    return algId;
  }

  public String getJcaName() {
    return algId.getAlgorithm().equals(OIWObjectIdentifiers.idSHA1) ? "SHA-1"
      : algId.getAlgorithm().equals(NISTObjectIdentifiers.id_sha256) ? "SHA-256" : algId.getAlgorithm().getId();
  }

  public boolean equals(Object o) {
    return o instanceof AlgorithmID && ((AlgorithmID)o).algId.getAlgorithm().equals(algId.getAlgorithm());
  }

  public int hashCode() {
    return algId.getAlgorithm().hashCode();
  }

  public String toString() {
    return getJcaName();
  }
}
