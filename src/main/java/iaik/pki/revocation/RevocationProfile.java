package iaik.pki.revocation;

import java.util.HashMap;
import java.util.Map;

/**
 * Revocation checking settings of a PKIProfile.
 */
public class RevocationProfile {

  protected String ocspRequestHashAlgorithm_;
  protected String[] preferredServiceOrder_;
  /**
   * Keyed by uri. A uri with no entry gets age 0, which means any age is accepted.
   */
  protected Map maxRevocationAges_ = new HashMap();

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
    // The array is kept as given, not copied, so later changes to it change the service order.
    preferredServiceOrder_ = preferredServiceOrder;
  }

  public String getOCSPRequestHashAlgorithm() {
    return ocspRequestHashAlgorithm_;
  }

  public String[] getPreferredServiceOrder() {
    return preferredServiceOrder_;
  }

  /** the maximum age (ms) of kept revocation data from the uri, 0 for any age */
  public long getMaxRevocationAge(String uri) {
    // A uri that was never set returns 0, the same as an explicit 0.
    Long age = (Long)maxRevocationAges_.get(uri);
    return age == null ? 0 : age.longValue();
  }

  public void setMaxRevocationAge(String uri, long maxAge) {
    // Replaces any age set earlier for the same uri.
    maxRevocationAges_.put(uri, Long.valueOf(maxAge));
  }
}
