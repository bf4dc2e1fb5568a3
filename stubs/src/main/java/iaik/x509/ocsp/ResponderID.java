// Stand-in for the toolkit's OCSP ResponderID; wraps BouncyCastle's ASN.1 ResponderID.
package iaik.x509.ocsp;

import iaik.asn1.structures.Name;

public class ResponderID {
  protected final org.bouncycastle.asn1.ocsp.ResponderID id;

  public ResponderID(org.bouncycastle.asn1.ocsp.ResponderID id) {
    this.id = id;
  }

  // the responder name, null when the responder is named by key hash
  public Name getName() {
    return id.getName() == null ? null : new Name(id.getName());
  }
}
