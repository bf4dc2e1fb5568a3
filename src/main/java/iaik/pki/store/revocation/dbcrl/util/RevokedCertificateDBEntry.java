package iaik.pki.store.revocation.dbcrl.util;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * A revoked certificate kept in the database: its row of the certificate table (see
 * DBRevCertificateTable).
 */
public class RevokedCertificateDBEntry {

  protected Timestamp revocationDate_;
  protected int reasonCode_;
  protected String crlIdentityHash_;

  /** @param row the current row of a SELECT of all columns in table order */
  public RevokedCertificateDBEntry(ResultSet row) throws SQLException {
    // Indexes are one-based, so these read table columns 1 (revocation date), 2 (reason) and 6
    // (crlidhash).
    revocationDate_ = row.getTimestamp(2);
    reasonCode_ = row.getInt(3);
    crlIdentityHash_ = row.getString(7);
  }

  public Timestamp getRevocationDate() {
    return revocationDate_;
  }

  /** the CRLReason code, 0 (unspecified) if the entry has none */
  public int getReasonCode() {
    return reasonCode_;
  }

  /** the crlidhash of the CRL that lists the certificate */
  public String getCRLIdentityHash() {
    return crlIdentityHash_;
  }
}
