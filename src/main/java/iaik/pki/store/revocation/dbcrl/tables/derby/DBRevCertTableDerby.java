/*
 * Builds the Derby CREATE TABLE statement for the revoked-certificate table. It uses seven
 * columns, taken by index 0 to 6 from the inherited columnNames_. Column 0 is a 64-character
 * primary key, and column 6 is a foreign key into the CRL table.
 */
package iaik.pki.store.revocation.dbcrl.tables.derby;

import iaik.pki.store.certstore.database.tables.DBTable;
import iaik.pki.store.revocation.dbcrl.tables.DBRevCertificateTable;

/**
 * Implements revoked certificate database table operations
 * specific to Derby database.
 */
public class DBRevCertTableDerby extends DBRevCertificateTable {


  /**
   * Returns Derby specific SQL CREATE TABLE statement
   *
   * @return Derby specific SQL CREATE TABLE statement
   */
  protected String getStringCreateTable() {
    // A statement already held in createTableString_ is returned as is, so nothing is rebuilt.
    if(createTableString_ != null) {
      return createTableString_;
    }
    StringBuffer tmpBuf = new StringBuffer("CREATE TABLE ");
    tmpBuf.append(tableName_);
    tmpBuf.append(" (");
    tmpBuf.append(columnNames_[0]);
    tmpBuf.append(" CHAR(64) NOT NULL PRIMARY KEY, ");
    tmpBuf.append(columnNames_[1]);
    tmpBuf.append(" TIMESTAMP NOT NULL, ");
    tmpBuf.append(columnNames_[2]);
    tmpBuf.append(" INT NOT NULL, ");
    tmpBuf.append(columnNames_[3]);
    tmpBuf.append(" SMALLINT NOT NULL, ");
    tmpBuf.append(columnNames_[4]);
    tmpBuf.append(" INT NOT NULL, ");
    tmpBuf.append(columnNames_[5]);
    tmpBuf.append(" INT NOT NULL, ");
    tmpBuf.append(columnNames_[6]);
    tmpBuf.append(" VARCHAR (");
    tmpBuf.append(DBTable.VARCHAR_MAX_LENGTH);
    tmpBuf.append(") NOT NULL,");
    // The referenced table and column are literals rather than inherited names, so renaming that
    // table or its key column means changing them here.
    tmpBuf.append("FOREIGN KEY ");
    tmpBuf.append("(");
    tmpBuf.append(columnNames_[6]);
    tmpBuf.append(")");
    tmpBuf.append(" REFERENCES ");
    tmpBuf.append("revcert_crldown");
    tmpBuf.append("(");
    tmpBuf.append("crlidhash");
    tmpBuf.append(")");
    tmpBuf.append(")");
    return tmpBuf.toString();
  }
}
