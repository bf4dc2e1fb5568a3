/*
 * Pairs a certificate with the list of revocation sources its status was taken from. Two infos are
 * equal when both the certificate and the source list are equal.
 */
package iaik.pki.store.revocation;

import iaik.x509.X509Certificate;

import java.util.List;

/**
 * The revocation data a certificate's status was taken from.
 */
public class RevocationInfo {

  protected X509Certificate certificate_;
  protected List revocationSources_;

  public RevocationInfo(X509Certificate certificate, List revocationSources) {
    certificate_ = certificate;
    revocationSources_ = revocationSources;
  }

  public X509Certificate getCertificate() {
    return certificate_;
  }

  /** the RevocationSources (CRLs, OCSP responses) */
  public List getRevocationSources() {
    return revocationSources_;
  }

  public boolean equals(Object o) {
    return o instanceof RevocationInfo && certificate_.equals(((RevocationInfo)o).certificate_)
      && revocationSources_.equals(((RevocationInfo)o).revocationSources_);
  }

  /**
   * Hashing the certificate alone stays consistent with equals, since equal infos share an equal
   * certificate; infos for the same certificate share a hash.
   */
  public int hashCode() {
    return certificate_.hashCode();
  }
}
