// Stand-in for the ASN.1 library's CRL DistributionPoint; wraps BouncyCastle's DistributionPoint.
package iaik.asn1.structures;

public class DistributionPoint {
  private final org.bouncycastle.asn1.x509.DistributionPoint dp;

  public DistributionPoint(org.bouncycastle.asn1.x509.DistributionPoint dp) {
    this.dp = dp;
  }

  // the URIs of the full name of the distributionPoint field
  public String[] getUris() {
    org.bouncycastle.asn1.x509.DistributionPointName n = dp.getDistributionPoint();
    if (n == null || n.getType() != org.bouncycastle.asn1.x509.DistributionPointName.FULL_NAME) {
      return new String[0];
    }
    GeneralName[] uris = new GeneralNames(org.bouncycastle.asn1.x509.GeneralNames.getInstance(n.getName()))
      .getNames(GeneralName.uniformResourceIdentifier);
    String[] ret = new String[uris.length];
    for (int i = 0; i < uris.length; i++) {
      ret[i] = (String)uris[i].getName();
    }
    return ret;
  }

  // the first directory name of the cRLIssuer field, or null
  public Name getCrlIssuerName() {
    if (dp.getCRLIssuer() == null) {
      return null;
    }
    GeneralName[] dns = new GeneralNames(dp.getCRLIssuer()).getNames(GeneralName.directoryName);
    return dns.length == 0 ? null : (Name)dns[0].getName();
  }
}
