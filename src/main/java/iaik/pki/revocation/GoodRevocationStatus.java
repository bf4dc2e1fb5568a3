package iaik.pki.revocation;

import java.util.Date;

/**
 * The certificate is not revoked at the validity time.
 */
public class GoodRevocationStatus extends OCSPRevocationStatus {

  /**
   * Also used when the certificate was revoked only after the validity time.
   */
  public GoodRevocationStatus(Date validityTime) {
    super(validityTime);
  }

  public String getStatusCode() {
    return "Valid";
  }
}
