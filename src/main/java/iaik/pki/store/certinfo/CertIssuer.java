package iaik.pki.store.certinfo;

import iaik.x509.X509Certificate;

/**
 * The issuer in one link of a certification path. Its status caches the link check:
 * 0 not checked, 1 names chain, 3 verified, -1 rejected.
 */
public class CertIssuer extends CertInfo {

  protected int status_;

  public CertIssuer(X509Certificate certificate, CertInfoStore store, int status) {
    super(certificate, store);
    status_ = status;
  }

  public int getStatus() {
    return status_;
  }

  /**
   * Records the outcome of a link check, for example 3 once the link is verified.
   */
  public void setStatus(int status) {
    status_ = status;
  }
}
