/*
 * Holds a trust decision for a certificate together with the key to verify with, plus revocation
 * info that is attached later through the setter.
 */
package iaik.pki.pathvalidation;

import iaik.pki.revocation.TrustResult;

import java.security.PublicKey;
import java.util.List;

/**
 * Whether a certificate (e.g. a revocation data signer) is trusted, and its key.
 */
public class TrustResultImpl implements TrustResult {

  protected boolean trusted_;
  protected PublicKey publicKey_;
  /**
   * Null until setRevocationInfoList is called; the CRL checker copies it onto each status it
   * builds.
   */
  protected List revocationInfoList_;

  public TrustResultImpl(boolean trusted, PublicKey publicKey) {
    trusted_ = trusted;
    publicKey_ = publicKey;
  }

  public boolean isCertificateTrusted() {
    return trusted_;
  }

  public PublicKey getPublicKey() {
    return publicKey_;
  }

  public List getRevocationInfoList() {
    return revocationInfoList_;
  }

  public void setRevocationInfoList(List revocationInfoList) {
    revocationInfoList_ = revocationInfoList;
  }
}
