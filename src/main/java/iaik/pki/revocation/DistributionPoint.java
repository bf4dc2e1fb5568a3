package iaik.pki.revocation;

/**
 * Where revocation information for a certificate is found.
 */
public interface DistributionPoint {
  /** "ocsp" or "crl" */
  String getType();
  /**
   * The CRL checker keys its url map on this value.
   */
  String getUri();
}
