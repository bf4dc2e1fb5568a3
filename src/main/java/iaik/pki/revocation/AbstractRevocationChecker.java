package iaik.pki.revocation;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.pki.store.revocation.RevocationStore;

/**
 * Base of the status checkers: the log, the revocation configuration and the store the
 * revocation data comes from.
 */
public abstract class AbstractRevocationChecker {

  /**
   * One static log is shared by all checkers.
   */
  protected static Log log = LogFactory.getLog("pki");

  /** null until configured */
  protected RevocationConfiguration configuration;

  protected RevocationStore revocationStore;

  /**
   * Both checkers of DefaultCertificateStatusChecker are configured with the same store instance.
   */
  protected void configure(RevocationConfiguration configuration, RevocationStore revocationStore) {
    this.configuration = configuration;
    this.revocationStore = revocationStore;
  }
}
