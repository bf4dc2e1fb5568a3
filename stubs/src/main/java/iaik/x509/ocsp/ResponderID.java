// Stand-in for the toolkit's OCSP ResponderID; wraps BouncyCastle's ASN.1 ResponderID, the key
// hash taken with the JDK's SHA-1.
package iaik.x509.ocsp;

import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Name;

import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

public class ResponderID {
  protected final org.bouncycastle.asn1.ocsp.ResponderID id;

  public ResponderID(org.bouncycastle.asn1.ocsp.ResponderID id) {
    this.id = id;
  }

  // the responder name, null when the responder is named by key hash
  public Name getName() {
    return id.getName() == null ? null : new Name(id.getName());
  }

  public boolean byName() {
    return id.getName() != null;
  }

  // the SHA-1 hash of the responder's key, null when named by name
  public byte[] getKeyHash() {
    return id.getKeyHash();
  }

  // whether the certificate's subject name or key hash is this id
  public boolean isResponderIdFor(X509Certificate cert) throws NoSuchAlgorithmException {
    if (byName()) {
      return new Name(cert.getSubjectX500Principal().getEncoded()).equals(getName());
    }
    return Arrays.equals(getKeyHash(), CertID.calculateIssuerKeyHash(cert.getPublicKey(), AlgorithmID.sha1));
  }
}
