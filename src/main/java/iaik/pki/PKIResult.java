package iaik.pki;

import iaik.pki.pathvalidation.ValidationResult;

/**
 * The outcome of a validation by the PKIModule.
 */
public interface PKIResult {

  /** True only if the key usage matched and a chain validated. */
  boolean isCertificateValid();

  /**
   * Can be true while isCertificateValid is false, when no chain validated.
   */
  boolean isKeyUsageValid();

  /** The result of the chosen chain, null if none was validated. */
  ValidationResult getValidationResult();
}
