package iaik.pki.store.revocation;

import iaik.logging.TransactionId;
import iaik.x509.X509Certificate;

import java.util.Collections;
import java.util.List;

/**
 * Creates revocation sources, revocation infos and supplemental source sets.
 */
public class RevocationFactory {

  protected static final RevocationFactory instance_ = new RevocationFactory();

  public static RevocationFactory getInstance(TransactionId transId) {
    return instance_;
  }

  public SupplementalRevocationSources createSupplementalRevocationSources(boolean supplementalOnly) {
    return new SupplementalRevocationSources(supplementalOnly);
  }

  /** a source of type "ocsp" or "crl" */
  public RevocationSource createRevocationSource(String uri, String type) {
    return "ocsp".equals(type) ? (RevocationSource)new OCSPRevocationSource(uri) : new MemoryCRLRevocationSource(uri);
  }

  /** null if there are no sources */
  public RevocationInfo createRevocationInfo(X509Certificate cert, List revocationSources) {
    return revocationSources.isEmpty() ? null : new RevocationInfo(cert, revocationSources);
  }

  public RevocationInfo createRevocationInfo(X509Certificate cert, RevocationSource revocationSource) {
    return new RevocationInfo(cert, Collections.singletonList(revocationSource));
  }
}
