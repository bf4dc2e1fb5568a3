package iaik.pki.revocation;

import java.util.Date;

/**
 * The status could not be determined; the reason is one of RevocationStatusUnknown.ALL.
 */
public class ErrorRevocationStatus extends OCSPRevocationStatus {

  protected String reason_;

  public ErrorRevocationStatus(Date validityTime, String reason) {
    super(validityTime);
    reason_ = reason;
  }

  /**
   * Always "Unknown". Callers tell error kinds apart only by getReason, for example
   * NoServiceConfigured or ServiceUnavailable.
   */
  public String getStatusCode() {
    return "Unknown";
  }

  public String getReason() {
    return reason_;
  }

  public String toString() {
    return super.toString() + " (" + reason_ + ")";
  }
}
