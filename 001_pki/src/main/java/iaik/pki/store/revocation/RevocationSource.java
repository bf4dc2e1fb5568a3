package iaik.pki.store.revocation;

/**
 * A source of revocation information (a CRL or an OCSP response).
 */
public interface RevocationSource {
  /** "crl" or "ocsp" */
  String getType();
  String getUri();
}
