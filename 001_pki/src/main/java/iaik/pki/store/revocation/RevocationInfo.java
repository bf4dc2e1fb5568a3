package iaik.pki.store.revocation;

import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Objects;

/**
 * The revocation information used for one certificate: the certificate and its sources.
 */
public class RevocationInfo {

  protected X509Certificate certificate_;
  protected List sources_;

  public RevocationInfo(X509Certificate certificate, List sources) {
    certificate_ = certificate;
    sources_ = sources;
  }

  public X509Certificate getCertificate() {
    return certificate_;
  }

  public List getRevocationSources() {
    return sources_;
  }

  public boolean equals(Object o) {
    return o instanceof RevocationInfo && Objects.equals(certificate_, ((RevocationInfo)o).certificate_)
      && Objects.equals(sources_, ((RevocationInfo)o).sources_);
  }

  public int hashCode() {
    return Objects.hashCode(certificate_);
  }
}
