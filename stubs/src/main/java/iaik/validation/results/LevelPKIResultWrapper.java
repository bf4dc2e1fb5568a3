// Stand-in for the AdES level library's PKI result holder: one certificate's PKI result and
// whether it was taken over from the caller instead of validated by the level check.
package iaik.validation.results;

import iaik.pki.PKIResult;

public class LevelPKIResultWrapper {
  private final PKIResult pkiResult_;
  private final boolean reused_;

  public LevelPKIResultWrapper(PKIResult pkiResult, boolean reused) {
    pkiResult_ = pkiResult;
    reused_ = reused;
  }

  public PKIResult getPkiResult() {
    return pkiResult_;
  }

  public boolean isReused() {
    return reused_;
  }
}
