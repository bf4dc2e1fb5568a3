package iaik.pki.store.certinfo;

import iaik.logging.TransactionId;
import iaik.x509.X509Certificate;

/**
 * A certificate as an element of a certification path.
 */
public class CertInfo {

  protected X509Certificate certificate_;
  protected CertInfoStore store_;

  public CertInfo(X509Certificate certificate, CertInfoStore store) {
    // Rejecting null here means isSelfIssued and toString never meet a null certificate.
    if (certificate == null) {
      throw new NullPointerException("Certificate must not be null.");
    }
    certificate_ = certificate;
    store_ = store;
  }

  /**
   * Returns the held certificate. transId is not used.
   */
  public X509Certificate getCertificate(TransactionId transId) throws CertInfoStoreException {
    return certificate_;
  }

  /** true if subject and issuer name are the same */
  public boolean isSelfIssued() {
    // Compares names only, so a self-issued certificate need not be self-signed.
    return certificate_.getSubjectDN().equals(certificate_.getIssuerDN());
  }

  /** an issuer whose signature on this certificate was verified; not kept, paths are built anew */
  public void addIssuer(CertIssuer issuer, TransactionId transId) {
  }

  public CertInfoStore getCertInfoStore() {
    return store_;
  }

  public String toString() {
    return String.valueOf(certificate_.getSubjectDN());
  }
}
