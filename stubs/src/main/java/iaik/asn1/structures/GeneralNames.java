// Stand-in for the ASN.1 library's GeneralNames; wraps BouncyCastle's GeneralNames.
package iaik.asn1.structures;

import java.util.ArrayList;
import java.util.List;

public class GeneralNames {
  private final org.bouncycastle.asn1.x509.GeneralNames names;

  public GeneralNames(org.bouncycastle.asn1.x509.GeneralNames names) {
    this.names = names;
  }

  // all names of the given type, an empty array when there is none
  public GeneralName[] getNames(int type) {
    List<GeneralName> l = new ArrayList<>();
    for (org.bouncycastle.asn1.x509.GeneralName gn : names.getNames()) {
      if (gn.getTagNo() == type) {
        l.add(new GeneralName(gn));
      }
    }
    return l.toArray(new GeneralName[0]);
  }

  public GeneralName[] getNames() {
    org.bouncycastle.asn1.x509.GeneralName[] all = names.getNames();
    GeneralName[] ret = new GeneralName[all.length];
    for (int i = 0; i < all.length; i++) {
      ret[i] = new GeneralName(all[i]);
    }
    return ret;
  }
}
