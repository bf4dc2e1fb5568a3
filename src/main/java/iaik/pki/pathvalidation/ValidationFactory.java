package iaik.pki.pathvalidation;

import iaik.logging.TransactionId;
import iaik.pki.PKIException;
import iaik.pki.revocation.CertificateStatusChecker;

/**
 * Hands out path validators. Each call gives a new validator: a validator keeps the state of its
 * run in fields, and validation re-enters itself (revocation data signers are validated too).
 */
public class ValidationFactory {

  protected ValidationConfiguration configuration_;
  protected CertificateStatusChecker statusChecker_;

  /**
   * @param statusChecker the revocation checker the validators use, may be null if no
   *   ValidationProfile switches revocation checking on
   */
  public ValidationFactory(ValidationConfiguration configuration, CertificateStatusChecker statusChecker) {
    if (configuration == null) {
      throw new NullPointerException("Validation configuration must not be null.");
    }
    configuration_ = configuration;
    statusChecker_ = statusChecker;
  }

  public Validator getPathValidator(ValidationProfile profile, TransactionId transId) throws PKIException {
    // A new validator on every call. One validator shared between runs would mix their state,
    // because validation re-enters itself for the revocation data signers.
    BasicPathValidator validator = new BasicPathValidator(profile);
    validator.configure(configuration_, transId);
    // When no checker is given, none is set. All validators handed out here share the same checker
    // instance.
    if (statusChecker_ != null) {
      validator.setCertificateStatusChecker(statusChecker_);
    }
    return validator;
  }
}
