package iaik.pki.revocation;

import java.util.Collection;

/**
 * The revocation status of a certificate.
 */
public interface RevocationStatus {
  /** "Valid" if the certificate is not revoked */
  String getStatusCode();
  /**
   * Holds the revocation infos this status rests on.
   */
  Collection getRevocationInfoList();
}
