package iaik.pki.revocation;

/**
 * Revocation checking settings of a PKIProfile.
 */
public class RevocationProfile {

  protected String ocspRequestHashAlgorithm_;
  protected String[] preferredServiceOrder_;

  /** SHA-1 CertIDs; OCSP asked before CRLs */
  public RevocationProfile() {
    this("SHA", new String[] {"ocsp", "crl"});
  }

  /**
   * @param ocspRequestHashAlgorithm hash algorithm of the CertIDs of OCSP requests, e.g. "SHA"
   * @param preferredServiceOrder the services ("ocsp", "crl") asked, in this order, until one
   *   finds the certificate good or revoked
   */
  public RevocationProfile(String ocspRequestHashAlgorithm, String[] preferredServiceOrder) {
    ocspRequestHashAlgorithm_ = ocspRequestHashAlgorithm;
    preferredServiceOrder_ = preferredServiceOrder;
  }

  public String getOCSPRequestHashAlgorithm() {
    return ocspRequestHashAlgorithm_;
  }

  public String[] getPreferredServiceOrder() {
    return preferredServiceOrder_;
  }

  /** the maximum age (ms) of revocation data from the uri, 0 for any age */
  public long getMaxRevocationAge(String uri) {
    return 0;
  }
}
