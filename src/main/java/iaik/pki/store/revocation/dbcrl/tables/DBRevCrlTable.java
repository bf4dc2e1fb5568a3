package iaik.pki.store.revocation.dbcrl.tables;

import iaik.pki.store.certstore.database.tables.DBTable;

/**
 * The table of the CRLs in the database, one row per CRL: 0 issuer name, 1 version, 2 type ("crl"
 * or "deltacrl"), 3 thisUpdate, 4 nextUpdate, 5 time of the signature check, 6 issuer certificate,
 * 7 CRL file, 8 crlidhash (SHA-256 of the CRL, the key), 9 IssuingDistributionPoint, 10 source url,
 * 11 signature ok, 12 unsupported critical extension, 13 number of entries, 14 CRLNumber.
 * A row is inserted with columns 0-4 and 8 when the CRL's header is read; the others are updated
 * once the whole CRL is in. The revoked certificate table's foreign key names this table and
 * column 8.
 */
public abstract class DBRevCrlTable extends DBTable {

  /** length of the binary columns */
  public static final int VARBINARY_MAX_LENGTH = 8192;

  protected DBRevCrlTable() {
    super("revcert_crldown", new String[] { "issuer", "crlversion", "crltype", "thisupdate", "nextupdate",
      "sigverified", "issuercert", "filename", "crlidhash", "idp", "sourceurl", "signatureok", "critext",
      "entrycount", "crlnumber" });
  }

  protected String getStringInsert() {
    // A preset insertString_ takes precedence over the built statement.
    if (insertString_ != null) {
      return insertString_;
    }
    // Six placeholders for columns 0 to 4 and 8, in that order; addCRL passes its values to match.
    return "INSERT INTO " + tableName_ + "(" + columnNames_[0] + "," + columnNames_[1] + "," + columnNames_[2] + ","
      + columnNames_[3] + "," + columnNames_[4] + "," + columnNames_[8] + ") VALUES (?, ?, ?, ?, ?, ?)";
  }

  /** SELECT of the CRL with the crlidhash */
  public String getStringSelect() {
    return "SELECT " + columns() + " FROM " + tableName_ + " WHERE " + columnNames_[8] + " = ?";
  }

  /**
   * SELECT of the CRLs of a type and issuer, newest thisUpdate first; with the interval, only
   * those whose thisUpdate lies in it (bounds included). Parameters: type, issuer[, from, to].
   */
  public String getStringSelectNewest(boolean interval) {
    // Parameters bind as type, issuer, then from, to, with both bounds inclusive. Sorting
    // descending lets query's single row be the newest CRL.
    return "SELECT " + columns() + " FROM " + tableName_ + " WHERE " + columnNames_[2] + " = ? AND "
      + columnNames_[0] + " = ?" + (interval ? " AND " + columnNames_[3] + " >= ? AND " + columnNames_[3] + " <= ?" : "")
      + " ORDER BY " + columnNames_[3] + " DESC";
  }

  /** UPDATE of columns 5-7 and 9-14 (in this order) of the CRL with the crlidhash (last parameter) */
  public String getStringUpdate() {
    StringBuffer sql = new StringBuffer("UPDATE " + tableName_ + " SET ");
    // Example result: "UPDATE revcert_crldown SET sigverified = ?, issuercert = ?, filename = ?,
    // idp = ?, sourceurl = ?, signatureok = ?, critext = ?, entrycount = ?, crlnumber = ? WHERE
    // crlidhash = ?", giving nine SET parameters and then the key.
    for (int i = 5; i < columnNames_.length; i++) {
      if (i != 8) {
        // The separator logic relies on column 8 not being the last column; the last column
        // written must not get a trailing comma.
        sql.append(columnNames_[i]).append(i < columnNames_.length - 1 ? " = ?, " : " = ?");
      }
    }
    return sql.append(" WHERE ").append(columnNames_[8]).append(" = ?").toString();
  }
}
