package iaik.pki.pathvalidation;

import java.util.List;

/**
 * The result of validating one chain.
 */
public interface ValidationResult {

  /** "VALID" or "INVALID" */
  String getValidationResult();

  /**
   * The revocation data gathered for the certificates of the chain.
   */
  List getRevocationInfoList();
}
