/*
 * Supplies the MySQL statements for the CRL table: a CREATE TABLE IF NOT EXISTS with fifteen
 * columns keyed on column 8, and a REPLACE that fills only six of those columns. Both methods
 * return the inherited cached string when it is set. Otherwise they build the statement from the
 * inherited table name and columnNames_ indices, so columnNames_ must have at least fifteen
 * entries.
 */
package iaik.pki.store.revocation.dbcrl.tables.mysql;

import iaik.pki.store.certstore.database.tables.DBTable;
import iaik.pki.store.revocation.dbcrl.tables.DBRevCrlTable;

/**
 * MySQL-dependent implementation of the CRL database table.
 */
public class DBRevCrlTableMySQL extends DBRevCrlTable {

  /**
   * Returns MySQL specific SQL CREATE TABLE statement
   *
   * @return MySQL specific SQL CREATE TABLE statement
   */
  protected String getStringCreateTable() {
    if(createTableString_ != null) {
      return createTableString_;
    }
    StringBuffer sBuf = new StringBuffer("CREATE TABLE IF NOT EXISTS ");
    sBuf.append(tableName_);
    sBuf.append(" (");
    sBuf.append(columnNames_[0]);
    sBuf.append(" VARCHAR (");
    sBuf.append(DBTable.VARCHAR_MAX_LENGTH);
    sBuf.append(") NOT NULL,");
    sBuf.append(columnNames_[1]);
    sBuf.append(" INT NOT NULL,");
    sBuf.append(columnNames_[2]);
    sBuf.append(" VARCHAR (");
    sBuf.append(DBTable.VARCHAR_MAX_LENGTH);
    sBuf.append(") NOT NULL,");
    sBuf.append(columnNames_[3]);
    sBuf.append(" TIMESTAMP NOT NULL,");
    sBuf.append(columnNames_[4]);
    sBuf.append(" TIMESTAMP,");
    sBuf.append(columnNames_[5]);
    sBuf.append(" TIMESTAMP,");
    sBuf.append(columnNames_[6]);
    // VARBINARY holds the raw bytes for columns 6, 9 and 14. These are bounded by
    // VARBINARY_MAX_LENGTH rather than VARCHAR_MAX_LENGTH.
    sBuf.append(" VARBINARY(");
    sBuf.append(VARBINARY_MAX_LENGTH);
    sBuf.append("),");
    sBuf.append(columnNames_[7]);
    sBuf.append(" VARCHAR (");
    sBuf.append(DBTable.VARCHAR_MAX_LENGTH);
    sBuf.append("),");
    sBuf.append(columnNames_[8]);
    sBuf.append(" VARCHAR (");
    sBuf.append(DBTable.VARCHAR_MAX_LENGTH);
    // Column 8 is the primary key, and so it is the value REPLACE matches on. Columns 4 to 7 and 9
    // to 14 accept null.
    sBuf.append(") PRIMARY KEY,");
    sBuf.append(columnNames_[9]);
    sBuf.append(" VARBINARY(");
    sBuf.append(VARBINARY_MAX_LENGTH);
    sBuf.append("),");
    sBuf.append(columnNames_[10]);
    sBuf.append(" VARCHAR (");
    sBuf.append(DBTable.VARCHAR_MAX_LENGTH);
    sBuf.append("),");
    sBuf.append(columnNames_[11]);
    // In MySQL a plain BIT holds a single bit, so columns 11 and 12 each store one flag.
    sBuf.append(" BIT,");
    sBuf.append(columnNames_[12]);
    sBuf.append(" BIT,");
    sBuf.append(columnNames_[13]);
    sBuf.append(" INTEGER,");
    sBuf.append(columnNames_[14]);
    sBuf.append(" VARBINARY(");
    sBuf.append(VARBINARY_MAX_LENGTH);
    sBuf.append(")");
    sBuf.append(") ENGINE=InnoDB");
    return sBuf.toString();
  }


  /**
   * Returns MySQL specific SQL REPLACE statement
   *
   * @return the SQL REPLACE statement
   */
  protected String getStringInsert() {
    if(insertString_ != null) {
      return insertString_;
    }
    // REPLACE removes an existing row with the same column 8 value before inserting. Values stored
    // earlier in the unlisted columns 5 to 7 and 9 to 14 are therefore lost and become null.
    StringBuffer insertQuery = new StringBuffer("REPLACE INTO ");
    insertQuery.append(tableName_);
    insertQuery.append("(");
    insertQuery.append(columnNames_[0]);
    insertQuery.append(",");
    insertQuery.append(columnNames_[1]);
    insertQuery.append(",");
    insertQuery.append(columnNames_[2]);
    insertQuery.append(",");
    insertQuery.append(columnNames_[3]);
    insertQuery.append(",");
    insertQuery.append(columnNames_[4]);
    insertQuery.append(",");
    insertQuery.append(columnNames_[8]);
    insertQuery.append(")");
    // The six placeholders bind in the listed order, so the sixth fills column 8, not column 5.
    insertQuery.append(" VALUES (?, ?, ?, ?, ?, ?)");
    return insertQuery.toString();
  }
}
