package iaik.pki.pathvalidation;

/**
 * An INVALID chain validation result.
 */
public interface ValidationResultInvalid extends ValidationResult {

  /** CERTIFICATE EXPIRED, CERTIFICATE NOT YET VALID, CHAINING, REVOCATION or EXTENSIONS */
  String getFailedReason();

  /** index in the chain of the certificate at fault */
  int getCertIndex();
}
