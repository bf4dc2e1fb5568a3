package iaik.pki.revocation;

import java.security.PublicKey;
import java.util.List;

/**
 * Whether a certificate is trusted, e.g. as signer of revocation data.
 */
public interface TrustResult {
  boolean isCertificateTrusted();
  PublicKey getPublicKey();
  /**
   * Holds the revocation infos gathered while checking this certificate's trust.
   */
  List getRevocationInfoList();
}
