package iaik.pki.store.revocation.dbcrl.tables;

import iaik.pki.store.certstore.database.tables.DBTable;

/**
 * The table of the revoked certificates, one row per certificate: 0 certidhash (SHA-256 of issuer
 * name and serial number, the key), 1 revocation date, 2 CRLReason code (0 if none), 3 entry has
 * an unsupported critical extension, 4 hash code of the serial number, 5 hash code of the issuer
 * name, 6 crlidhash of the CRL that lists it (foreign key to revcert_crldown).
 */
public abstract class DBRevCertificateTable extends DBTable {

  protected DBRevCertificateTable() {
    super("revcert_revoked", new String[] { "certidhash", "revocationdate", "reasoncode", "critext",
      "serialhash", "issuerhash", "crlidhash" });
  }

  /** SELECT of the certificate with the certidhash */
  public String getStringSelect() {
    // Keyed on column 0, whose value RevCertDBStore.certIdHash builds.
    return "SELECT " + columns() + " FROM " + tableName_ + " WHERE " + columnNames_[0] + " = ?";
  }

  /** DELETE of the certificate with the certidhash */
  public String getStringDelete() {
    // Serves both the removal of an entry and the delete that comes before re-inserting a
    // certificate.
    return "DELETE FROM " + tableName_ + " WHERE " + columnNames_[0] + " = ?";
  }
}
