package iaik.pki.store.revocation;

import iaik.logging.TransactionId;

import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;

/**
 * Creates revocation sources and infos.
 */
public class RevocationFactory {

  protected static RevocationFactory instance_ = new RevocationFactory();

  public static RevocationFactory getInstance(TransactionId transId) {
    return instance_;
  }

  public SupplementalRevocationSources createSupplementalRevocationSources(boolean supplementalOnly) {
    return new SupplementalRevocationSources(supplementalOnly);
  }

  /** @param type "crl" or "ocsp" */
  public RevocationSource createRevocationSource(String uri, String type) {
    // CRL and OCSP sources come with revocation checking
    throw new UnsupportedOperationException("No revocation source of type " + type + " available.");
  }

  public RevocationInfo createRevocationInfo(X509Certificate cert, List sources) {
    return new RevocationInfo(cert, sources);
  }

  public RevocationInfo createRevocationInfo(X509Certificate cert, RevocationSource source) {
    return new RevocationInfo(cert, Collections.singletonList(source));
  }
}
