package iaik.pki.pathvalidation;

import java.security.PublicKey;
import java.util.List;

/**
 * A VALID chain validation result.
 */
public interface ValidationResultValid extends ValidationResult {

  /** the working public key of the end entity */
  PublicKey getPublicKey();

  PolicyNode getPolicyTree();

  /**
   * Either "pkix" or "chain": the mode configured for the chain's trust anchor.
   */
  String getUsedChainingMode();

  /** the iaik certificates from the end entity to the trust anchor */
  List getCertificateChain();

  List getAdditionalInfoList();
}
