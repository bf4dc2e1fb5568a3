package iaik.pki.store.revocation;

import iaik.logging.TransactionId;
import iaik.pki.store.revocation.j15.DbCrlRetriever;
import iaik.x509.X509Certificate;

import java.util.Collections;
import java.util.List;

/**
 * Creates revocation sources, revocation infos and supplemental source sets.
 */
public class RevocationFactory {

  /**
   * One shared instance; getInstance ignores its transId.
   */
  protected static final RevocationFactory instance_ = new RevocationFactory();

  public static RevocationFactory getInstance(TransactionId transId) {
    return instance_;
  }

  public SupplementalRevocationSources createSupplementalRevocationSources(boolean supplementalOnly) {
    return new SupplementalRevocationSources(supplementalOnly);
  }

  /** a source of type "ocsp", "crl" or "crldb" (whose uri is the database's JDBC url) */
  public RevocationSource createRevocationSource(String uri, String type) {
    if ("crldb".equals(type)) {
      return DbCrlRetriever.createRevocationSource(uri);
    }
    // Every type other than "ocsp" and "crldb" yields a memory CRL source, including unknown type
    // names.
    return "ocsp".equals(type) ? (RevocationSource)new OCSPRevocationSource(uri) : new MemoryCRLRevocationSource(uri);
  }

  /** null if there are no sources */
  public RevocationInfo createRevocationInfo(X509Certificate cert, List revocationSources) {
    // The list is kept as given, not copied.
    return revocationSources.isEmpty() ? null : new RevocationInfo(cert, revocationSources);
  }

  public RevocationInfo createRevocationInfo(X509Certificate cert, RevocationSource revocationSource) {
    // Always creates an info, with exactly one source.
    return new RevocationInfo(cert, Collections.singletonList(revocationSource));
  }
}
