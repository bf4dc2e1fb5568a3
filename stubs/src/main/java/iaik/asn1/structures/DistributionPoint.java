// Stand-in for the ASN.1 library's CRL DistributionPoint; wraps BouncyCastle's DistributionPoint.
package iaik.asn1.structures;

public class DistributionPoint {
  private final org.bouncycastle.asn1.x509.DistributionPoint dp;

  public DistributionPoint(org.bouncycastle.asn1.x509.DistributionPoint dp) {
    this.dp = dp;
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
