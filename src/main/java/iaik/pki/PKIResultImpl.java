package iaik.pki;

import iaik.pki.pathconstruction.ConstructionResult;
import iaik.pki.pathvalidation.ValidationResult;

/**
 * PKIResult built by the PKIModuleImpl.
 */
public class PKIResultImpl implements PKIResult {

  protected boolean keyUsageOk_;
  protected ValidationResult validationResult_;

  public PKIResultImpl(boolean keyUsageOk, ConstructionResult constructionResult,
      ValidationResult validationResult) {
    // Stored as given; a null validationResult makes isCertificateValid false, as does a key usage
    // mismatch.
    keyUsageOk_ = keyUsageOk;
    validationResult_ = validationResult;
  }

  public boolean isCertificateValid() {
    // the result string decides, a "valid" result object may be built as INVALID
    return keyUsageOk_ && validationResult_ != null
      && "VALID".equals(validationResult_.getValidationResult());
  }

  public boolean isKeyUsageValid() {
    return keyUsageOk_;
  }

  public ValidationResult getValidationResult() {
    return validationResult_;
  }
}
