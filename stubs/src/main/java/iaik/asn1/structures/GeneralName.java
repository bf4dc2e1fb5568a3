// Stand-in for the ASN.1 library's GeneralName; wraps BouncyCastle's GeneralName.
package iaik.asn1.structures;

import org.bouncycastle.asn1.ASN1String;

public class GeneralName {
  public static final int directoryName = 4;
  public static final int uniformResourceIdentifier = 6;

  private final org.bouncycastle.asn1.x509.GeneralName gn;

  public GeneralName(org.bouncycastle.asn1.x509.GeneralName gn) {
    this.gn = gn;
  }

  public int getType() {
    return gn.getTagNo();
  }

  // a Name for directory names, a String for the string forms, else the ASN.1 value
  public Object getName() {
    if (gn.getTagNo() == directoryName) {
      return new Name(org.bouncycastle.asn1.x500.X500Name.getInstance(gn.getName()));
    }
    return gn.getName() instanceof ASN1String ? ((ASN1String)gn.getName()).getString() : gn.getName();
  }

  public org.bouncycastle.asn1.x509.GeneralName toASN1() {
    return gn;
  }

  public String toString() {
    return String.valueOf(getName());
  }
}
