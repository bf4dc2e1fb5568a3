/*
 * Holds an OCSP responder url as a distribution point of type "ocsp", equal to another such point
 * exactly when the urls are equal, null urls included.
 */
package iaik.pki.revocation;

import java.util.Objects;

/**
 * An OCSP responder url.
 */
public class OCSPDistributionPointImpl implements DistributionPoint {

  protected String uri_;

  public OCSPDistributionPointImpl(String uri) {
    uri_ = uri;
  }

  public String getType() {
    return "ocsp";
  }

  public String getUri() {
    return uri_;
  }

  public boolean equals(Object o) {
    return o instanceof OCSPDistributionPointImpl && Objects.equals(uri_, ((OCSPDistributionPointImpl)o).uri_);
  }

  public int hashCode() {
    return Objects.hashCode(uri_);
  }
}
