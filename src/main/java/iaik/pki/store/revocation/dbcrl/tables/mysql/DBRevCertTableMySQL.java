/*
 * Supplies the MySQL statements for the revoked-certificate table. The first is a CREATE TABLE IF
 * NOT EXISTS with seven columns, where column 6 is a foreign key into the CRL table. The second is
 * a REPLACE that writes one row by position. Each method returns its inherited cached string when
 * that string is set, and builds a new one otherwise.
 */
package iaik.pki.store.revocation.dbcrl.tables.mysql;

import iaik.pki.store.certstore.database.tables.DBTable;
import iaik.pki.store.revocation.dbcrl.tables.DBRevCertificateTable;

/**
 * MySQL-dependent implementation of the revoked certificate database table.
 */
public class DBRevCertTableMySQL extends DBRevCertificateTable {

  /**
   * Returns MySQL specific SQL CREATE TABLE statement
   *
   * @return MySQL specific SQL CREATE TABLE statement
   */
  protected String getStringCreateTable() {
    if(createTableString_ != null) {
      return createTableString_;
    }
    // IF NOT EXISTS lets the statement run again without failing, but an existing table keeps its
    // old definition.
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
    sBuf.append(" BIT NOT NULL, ");
    sBuf.append(columnNames_[4]);
    sBuf.append(" INT NOT NULL, ");
    sBuf.append(columnNames_[5]);
    sBuf.append(" INT NOT NULL, ");
    sBuf.append(columnNames_[6]);
    sBuf.append(" VARCHAR (");
    sBuf.append(DBTable.VARCHAR_MAX_LENGTH);
    sBuf.append(") NOT NULL,");
    sBuf.append("FOREIGN KEY ");
    sBuf.append("(");
    sBuf.append(columnNames_[6]);
    sBuf.append(")");
    sBuf.append(" REFERENCES ");
    sBuf.append("revcert_crldown");
    sBuf.append("(");
    sBuf.append("crlidhash");
    sBuf.append(")");
    // ENGINE=InnoDB makes MySQL enforce the foreign key, since engines such as MyISAM parse
    // foreign keys and ignore them.
    sBuf.append(") ENGINE=InnoDB");
    return sBuf.toString();
  }



  /**
   * Returns MySQL specific SQL REPLACE statement
   *
   * @return MySQL specific SQL REPLACE statement
   */
  protected String getStringInsert() {
    if(insertString_ != null) {
      return insertString_;
    }
    // REPLACE deletes any row with the same primary key (column 0) and then inserts the new one.
    // With no column list, the seven placeholders bind to columns 0 to 6 in table order, so their
    // count must match the table built above.
    StringBuffer sBuf = new StringBuffer("REPLACE INTO ");
    sBuf.append(tableName_);
    sBuf.append(" VALUES (?, ?, ?, ?, ?, ?, ?)");
    return sBuf.toString();
  }

}
