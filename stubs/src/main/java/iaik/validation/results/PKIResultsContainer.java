// Stand-in for the AdES level library's container of the PKI results of a level check, keyed by
// certificate (equal by encoding), with the signer's marked.
package iaik.validation.results;

import iaik.x509.X509Certificate;

import java.util.LinkedHashMap;
import java.util.Map;

public class PKIResultsContainer {
  private final Map results_ = new LinkedHashMap();
  private X509Certificate signersCertificate_;

  public void addPKIResult(X509Certificate cert, LevelPKIResultWrapper result, boolean signer) {
    results_.put(cert, result);
    if (signer) {
      signersCertificate_ = cert;
    }
  }

  public boolean isCertificateValidated(X509Certificate cert) {
    return results_.containsKey(cert);
  }

  public LevelPKIResultWrapper getPKIResult(X509Certificate cert) {
    return (LevelPKIResultWrapper)results_.get(cert);
  }

  /** null if the signer's certificate was not validated */
  public LevelPKIResultWrapper getSignersCertificatePKIResult() {
    return signersCertificate_ == null ? null : getPKIResult(signersCertificate_);
  }
}
