// Stand-in for the toolkit's ReasonCode extension (a CRLReason value); BouncyCastle's ASN.1 enum.
package iaik.x509.extensions;

import iaik.x509.V3Extension;

import org.bouncycastle.asn1.ASN1Enumerated;

public class ReasonCode extends V3Extension {
  public ReasonCode(int reason) {
    super(new ASN1Enumerated(reason));
  }

  public int getReasonCode() {
    return ((ASN1Enumerated)value).intValueExact();
  }
}
