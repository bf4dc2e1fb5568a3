package iaik.pki.pathconstruction;

import iaik.logging.TransactionId;
import iaik.pki.PKIException;

/**
 * Builds certification paths from a certificate to the trust anchors.
 */
public interface CertPathConstructor {
  /**
   * In CertPathConstructorImpl an empty result means no path reached a trusted certificate.
   */
  ConstructionResult constructCertPath(ConstructionParameters parameters, TransactionId transId)
    throws PKIException;
}
