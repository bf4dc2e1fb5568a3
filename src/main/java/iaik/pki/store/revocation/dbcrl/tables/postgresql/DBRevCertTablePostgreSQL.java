package iaik.pki.store.revocation.dbcrl.tables.postgresql;

import iaik.pki.store.certstore.database.tables.DBTable;
import iaik.pki.store.revocation.dbcrl.tables.DBRevCertificateTable;

/**
 * PostgreSQL-dependent implementation of the revoked certificate database table.
 */
public class DBRevCertTablePostgreSQL extends DBRevCertificateTable {

  /**
   * Returns Postgre specific SQL CREATE TABLE statement
   *
   * @return Postgre specific SQL CREATE TABLE statement
   */
  protected String getStringCreateTable() {
    if(createTableString_ != null) {
      return createTableString_;
    }
    // IF NOT EXISTS makes repeated creation a no-op, but an existing table keeps its old column
    // layout.
    StringBuffer sBuf = new StringBuffer("CREATE TABLE IF NOT EXISTS ");
    sBuf.append(tableName_);
    sBuf.append(" (");
    sBuf.append(columnNames_[0]);
    sBuf.append(" CHAR(64) NOT NULL PRIMARY KEY, ");
    sBuf.append(columnNames_[1]);
    sBuf.append(" TIMESTAMP NOT NULL, ");
    sBuf.append(columnNames_[2]);
    sBuf.append(" INT NOT NULL, ");
    sBuf.append(columnNames_[3]);
    // BIT without a length is BIT(1) in PostgreSQL, so column 3 holds a single bit.
    sBuf.append(" BIT NOT NULL, ");
    sBuf.append(columnNames_[4]);
    sBuf.append(" INT NOT NULL, ");
    sBuf.append(columnNames_[5]);
    sBuf.append(" INT NOT NULL, ");
    sBuf.append(columnNames_[6]);
    sBuf.append(" VARCHAR (");
    sBuf.append(DBTable.VARCHAR_MAX_LENGTH);
    sBuf.append(") NOT NULL,");
    // Column 6 must reference an existing crlidhash in revcert_crldown, so that table has to be
    // created before this one.
    sBuf.append("FOREIGN KEY ");
    sBuf.append("(");
    sBuf.append(columnNames_[6]);
    sBuf.append(")");
    sBuf.append(" REFERENCES ");
    sBuf.append("revcert_crldown");
    sBuf.append("(");
    sBuf.append("crlidhash");
    sBuf.append(")");
    sBuf.append(")");
    return sBuf.toString();
  }


  /**
   * Returns Postgre specific SQL REPLACE statement
   *
   * @return Postgre specific SQL REPLACE statement
   */
  protected String getStringInsert() {
    if(insertString_ != null) {
      return insertString_;
    }
    // There is no column list, so the seven placeholders bind in table column order 0 to 6. A row
    // with the same key (column 0) is updated.
    StringBuffer sBuf = new StringBuffer("INSERT INTO ");
    sBuf.append(tableName_);
    sBuf.append(" VALUES (?, ?, ?, ?, ?, ?, ?) ON CONFLICT (");
    sBuf.append(columnNames_[0]);
    sBuf.append(") DO UPDATE SET ");
    for (int i = 1; i < columnNames_.length; i++) {
      sBuf.append(columnNames_[i]).append(" = EXCLUDED.").append(columnNames_[i]).append(i < columnNames_.length - 1 ? ", " : "");
    }
    return sBuf.toString();
  }

}
