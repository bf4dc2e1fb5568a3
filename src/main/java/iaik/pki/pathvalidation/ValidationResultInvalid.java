package iaik.pki.pathvalidation;

/**
 * An INVALID chain validation result.
 */
public interface ValidationResultInvalid extends ValidationResult {

  /** CERTIFICATE EXPIRED, CERTIFICATE NOT YET VALID, CHAINING, REVOCATION or EXTENSIONS */
  String getFailedReason();
}
