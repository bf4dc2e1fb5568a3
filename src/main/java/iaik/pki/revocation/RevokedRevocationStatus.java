/*
 * Marks a certificate as revoked with status "Invalid", keeping the CRLReason code and revocation
 * time and naming the reason for display.
 */
package iaik.pki.revocation;

import java.util.Date;

/**
 * The certificate is revoked: the CRLReason code and the revocation time.
 */
public class RevokedRevocationStatus extends OCSPRevocationStatus {

  protected int reasonCode_;
  protected Date revocationTime_;

  public RevokedRevocationStatus(Date validityTime, int reasonCode, Date revocationTime) {
    super(validityTime);
    reasonCode_ = reasonCode;
    revocationTime_ = revocationTime;
  }

  public String getStatusCode() {
    return "Invalid";
  }

  /** the reason's name, see RevocationStatusRevoked */
  public String getReason() {
    // Codes 0 to 10 index ALL_ARRAY, so 1 gives "keyCompromise"; 11 or -1 give "unexpected reason
    // code 11" or "unexpected reason code -1" instead of throwing.
    return (reasonCode_ >= 0 && reasonCode_ < RevocationStatusRevoked.ALL_ARRAY.length)
      ? RevocationStatusRevoked.ALL_ARRAY[reasonCode_] : "unexpected reason code " + reasonCode_;
  }

  public Date getRevocationTime() {
    return revocationTime_;
  }

  public String toString() {
    return super.toString() + ", revoked at " + revocationTime_ + " (" + getReason() + ")";
  }
}
