// Stand-in for the toolkit's OCSP CertStatus; wraps BouncyCastle's CertificateStatus.
package iaik.x509.ocsp;

import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.RevokedStatus;

public class CertStatus {
  private final CertificateStatus status;

  CertStatus(CertificateStatus status) {
    this.status = status;
  }

  // 0 good, 1 revoked, 2 unknown
  public int getCertStatus() {
    return status == CertificateStatus.GOOD ? 0 : status instanceof RevokedStatus ? 1 : 2;
  }

  public RevokedInfo getRevokedInfo() {
    return status instanceof RevokedStatus ? new RevokedInfo((RevokedStatus)status) : null;
  }

  /**
   * Unlike the toolkit, which gives unknown info only for an unknown status, this stub returns
   * BouncyCastle's status object, which is non-null for a revoked certificate too.
   */
  public Object getUnknownInfo() {
    return status;
  }
}
