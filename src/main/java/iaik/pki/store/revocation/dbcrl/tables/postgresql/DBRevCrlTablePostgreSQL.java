package iaik.pki.store.revocation.dbcrl.tables.postgresql;

import iaik.pki.store.certstore.database.tables.DBTable;
import iaik.pki.store.revocation.dbcrl.tables.DBRevCrlTable;

/**
 * PostgreSQL-dependent implementation of the CRL database table.
 */
public class DBRevCrlTablePostgreSQL extends DBRevCrlTable {

  /**
   * Returns PostgreSQL specific SQL CREATE TABLE statement
   *
   * @return PostgreSQL specific SQL CREATE TABLE statement
   */
  protected String getStringCreateTable() {
    // A non-null preset statement is returned unchanged. This method never stores the string it
    // builds.
    if(createTableString_ != null) {
      return createTableString_;
    }
    // IF NOT EXISTS skips creation when the table exists, leaving its current layout in place.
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
    // Columns 6, 9 and 14 use bytea, which has no declared length, unlike the VARBINARY_MAX_LENGTH
    // cap in the other variants.
    sBuf.append(" bytea,");
    sBuf.append(columnNames_[7]);
    sBuf.append(" VARCHAR (");
    sBuf.append(DBTable.VARCHAR_MAX_LENGTH);
    sBuf.append("),");
    // Column 8 is the sole primary key.
    sBuf.append(columnNames_[8]);
    sBuf.append(" VARCHAR (");
    sBuf.append(DBTable.VARCHAR_MAX_LENGTH);
    sBuf.append(") PRIMARY KEY,");
    sBuf.append(columnNames_[9]);
    sBuf.append(" bytea,");
    sBuf.append(columnNames_[10]);
    sBuf.append(" VARCHAR (");
    sBuf.append(DBTable.VARCHAR_MAX_LENGTH);
    sBuf.append("),");
    sBuf.append(columnNames_[11]);
    sBuf.append(" BIT,");
    sBuf.append(columnNames_[12]);
    sBuf.append(" BIT,");
    sBuf.append(columnNames_[13]);
    sBuf.append(" INTEGER,");
    sBuf.append(columnNames_[14]);
    sBuf.append(" bytea");
    sBuf.append(")");
    return sBuf.toString();
  }


  /**
   * Returns PostgreSQL specific SQL REPLACE statement
   *
   * @return PostgreSQL specific SQL REPLACE statement
   */
  protected String getStringInsert() {
    if(insertString_ != null) {
      return insertString_;
    }
    // The string opens a transaction and sets savepoint sp1 before a plain INSERT, which it
    // commits, since the connection stays open for the next statements. Unlike MySQL's
    // REPLACE, a duplicate column 8 value makes the INSERT fail. Placeholders bind to columns 0,
    // 1, 2, 3, 4, 8 in that order.
    StringBuffer insertQuery = new StringBuffer("BEGIN; SAVEPOINT sp1; INSERT INTO ");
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
    insertQuery.append(" VALUES (?, ?, ?, ?, ?, ?); COMMIT;");
    return insertQuery.toString();
  }

}
