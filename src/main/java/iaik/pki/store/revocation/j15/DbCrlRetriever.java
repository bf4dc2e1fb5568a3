package iaik.pki.store.revocation.j15;

import iaik.logging.TransactionId;
import iaik.pki.store.revocation.RevocationInfoRetriever;
import iaik.pki.store.revocation.RevocationSource;
import iaik.pki.store.revocation.RevocationStoreException;
import iaik.x509.X509Certificate;

import java.util.Collection;
import java.util.Date;

/**
 * The "crldb" sources: a source over a CRL database url, filled from the database with the CRL
 * that answers for a certificate at the validation date.
 */
public class DbCrlRetriever implements RevocationInfoRetriever {

  protected Date validationDate_;

  /**
   * Every source this retriever updates is initialized at this one date, always with the type
   * "crl".
   */
  public DbCrlRetriever(Date validationDate) {
    validationDate_ = validationDate;
  }

  /**
   * update casts its source to DbCrlRevocationSource, so only sources created here can be passed
   * to it.
   */
  public static RevocationSource createRevocationSource(String dbUrl) {
    return new DbCrlRevocationSource(dbUrl);
  }

  /** @param certificates the certificate to check (the first one) */
  public void update(RevocationSource source, Collection certificates, TransactionId transId)
      throws RevocationStoreException {
    ((DbCrlRevocationSource)source).init("crl", validationDate_, (X509Certificate)certificates.iterator().next(), null);
    // The download time records when the database was read, not when the CRL was fetched into it.
    source.setDownloadTime(new Date());
  }
}
