package iaik.pki.store.revocation;

import iaik.logging.TransactionId;

import java.io.InputStream;
import java.util.Date;

/**
 * Revocation data of one type ("crl", "ocsp") from one place (its uri).
 */
public interface RevocationSource {

  /**
   * RevocationStore picks how to fetch by this name: "ocsp", "crl" or "crldb".
   */
  String getType();

  String getUri();

  /** reads the data (e.g. a DER CRL) from the stream */
  void readFrom(InputStream in, TransactionId transId) throws RevocationStoreException;

  void setDownloadTime(Date downloadTime);
}
