package iaik.pki;

import iaik.pki.pathvalidation.ValidationConfiguration;
import iaik.pki.revocation.RevocationConfiguration;
import iaik.pki.store.certstore.CertStoreConfiguration;
import iaik.pki.store.revocation.archive.ArchiveConfiguration;

/**
 * The configuration the PKIFactory reads, see {@link DefaultPKIConfiguration}.
 */
public interface PKIConfiguration {

  /**
   * PKIFactory.configure calls getParameters on this result without a null check. Each parameter
   * entry becomes one cert store.
   */
  CertStoreConfiguration getCertStoreConfiguration();

  /**
   * Read twice by configure: once to build the status checker and once for the CRL database
   * config.
   */
  RevocationConfiguration getRevocationConfiguration();

  /** null if no archive is configured */
  ArchiveConfiguration getArchiveConfiguration();

  ValidationConfiguration getValidationConfiguration();
}
