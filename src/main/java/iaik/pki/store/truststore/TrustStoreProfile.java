/*
 * Holds the trust anchors as JDK certificates for TrustStore, which converts them. A null array is
 * refused at construction, and the array is kept and returned as given.
 */
package iaik.pki.store.truststore;

import java.security.cert.X509Certificate;

/**
 * Names the trusted certificates (trust anchors) of a trust store.
 */
public class TrustStoreProfile {

  protected X509Certificate[] trustedCertificates_;

  public TrustStoreProfile(X509Certificate[] trustedCertificates) {
    if (trustedCertificates == null) {
      throw new NullPointerException("Trusted certificates must not be null.");
    }
    trustedCertificates_ = trustedCertificates;
  }

  public X509Certificate[] getTrustedCertificates() {
    return trustedCertificates_;
  }
}
