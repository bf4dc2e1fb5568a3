package iaik.pki.store.revocation;

import java.util.Date;

/**
 * Revocation data of one type ("crl", "ocsp") from one place (its uri).
 */
public interface RevocationSource {

  String getType();

  String getUri();

  void setDownloadTime(Date downloadTime);
}
