// Stand-in for the AdES validation library's ValidationData: the signature to validate, the PKI
// profile its certificates are validated with and, after validation, the signer's PKI result.
package iaik.esi.sva.validation;

import iaik.pki.PKIProfile;
import iaik.pki.PKIResult;
import iaik.x509.X509Certificate;

public class ValidationData {
  private final SignatureWrapper signature_;
  private PKIProfile pkiProfile_;
  private PKIResult pkiResult_;

  public ValidationData(SignatureWrapper signature) {
    signature_ = signature;
  }

  public SignatureWrapper getSignature() {
    return signature_;
  }

  public X509Certificate getSignerCert() {
    return signature_.getSignerCertificate();
  }

  public PKIProfile getPKIProfile() {
    return pkiProfile_;
  }

  public void setPKIProfile(PKIProfile pkiProfile) {
    pkiProfile_ = pkiProfile;
  }

  /** the signer certificate's result of the last validation, null before */
  public PKIResult getPKIResult() {
    return pkiResult_;
  }

  public void setPKIResult(PKIResult pkiResult) {
    pkiResult_ = pkiResult;
  }
}
