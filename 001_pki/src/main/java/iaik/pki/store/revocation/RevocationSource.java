package iaik.pki.store.revocation;

/**
 * Revocation data of one type ("crl", "ocsp") from one place (its uri).
 */
public interface RevocationSource {

  String getType();

  String getUri();
}
