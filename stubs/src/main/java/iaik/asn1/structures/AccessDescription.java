// Stand-in for the ASN.1 library's AccessDescription; wraps BouncyCastle's AccessDescription.
package iaik.asn1.structures;

import iaik.asn1.ObjectID;

public class AccessDescription {
  private final org.bouncycastle.asn1.x509.AccessDescription ad;

  public AccessDescription(org.bouncycastle.asn1.x509.AccessDescription ad) {
    this.ad = ad;
  }

  public ObjectID getAccessMethod() {
    return new ObjectID(ad.getAccessMethod().getId());
  }

  public GeneralName getAccessLocation() {
    return new GeneralName(ad.getAccessLocation());
  }
}
