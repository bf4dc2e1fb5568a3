// Stand-in for the toolkit's OCSP RevokedInfo; wraps BouncyCastle's RevokedStatus.
package iaik.x509.ocsp;

import iaik.x509.extensions.ReasonCode;

import java.util.Date;

import org.bouncycastle.cert.ocsp.RevokedStatus;

public class RevokedInfo {
  private final RevokedStatus status;

  RevokedInfo(RevokedStatus status) {
    this.status = status;
  }

  public Date getRevocationTime() {
    return status.getRevocationTime();
  }

  // null when the response carries no reason
  public ReasonCode getRevocationReason() {
    return status.hasRevocationReason() ? new ReasonCode(status.getRevocationReason()) : null;
  }
}
