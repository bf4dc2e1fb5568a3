package iaik.pki.pathvalidation;

import iaik.logging.TransactionId;
import iaik.pki.PKIException;
import iaik.pki.PKIModule;
import iaik.pki.revocation.RevocationProfile;
import iaik.pki.store.revocation.SupplementalRevocationSources;

import java.util.Date;
import java.util.List;

/**
 * Validates one certificate chain (a List of CertInfo from the end entity to the trust anchor).
 */
public interface Validator {

  /**
   * chain runs from the end entity to the trust anchor. supplRevSrcs supplies revocation data in
   * addition to the configured sources.
   */
  ValidationResult validateChain(List chain, Date validationDate, PKIModule pkiModule,
    RevocationProfile rProfile, SupplementalRevocationSources supplRevSrcs,
    boolean containsNoCheckExt, TransactionId transactionId) throws PKIException;
}
