/*
 * Builds the Derby CREATE TABLE statement for the CRL table from fifteen inherited column names,
 * indices 0 to 14, so columnNames_ must hold at least fifteen entries. The statement has no IF NOT
 * EXISTS clause, so running it when the table already exists gives a database error.
 */
package iaik.pki.store.revocation.dbcrl.tables.derby;

import iaik.pki.store.certstore.database.tables.DBTable;
import iaik.pki.store.revocation.dbcrl.tables.DBRevCrlTable;

/**
 * {@link DBRevCrlTable DBRevCrlTable} Derby-dependent implementation.
 */
public class DBRevCrlTableDerby extends DBRevCrlTable {

  /**
   * Returns Derby specific SQL CREATE TABLE statement
   *
   * @return the SQL CREATE TABLE statement
   */
  protected String getStringCreateTable() {
    // A statement already held in createTableString_ is returned unchanged instead of being
    // rebuilt.
    if(createTableString_ != null) {
      return createTableString_;
    }
    StringBuffer sQuery = new StringBuffer("CREATE TABLE ");
    sQuery.append(tableName_);
    sQuery.append(" (");
    sQuery.append(columnNames_[0]);
    sQuery.append(" VARCHAR (");
    sQuery.append(DBTable.VARCHAR_MAX_LENGTH);
    sQuery.append(") NOT NULL,");
    sQuery.append(columnNames_[1]);
    sQuery.append(" INT NOT NULL,");
    sQuery.append(columnNames_[2]);
    sQuery.append(" VARCHAR (");
    sQuery.append(DBTable.VARCHAR_MAX_LENGTH);
    sQuery.append(") NOT NULL,");
    sQuery.append(columnNames_[3]);
    sQuery.append(" TIMESTAMP NOT NULL,");
    sQuery.append(columnNames_[4]);
    sQuery.append(" TIMESTAMP,");
    sQuery.append(columnNames_[5]);
    sQuery.append(" TIMESTAMP,");
    // In Derby, VARCHAR ... FOR BIT DATA stores raw bytes rather than characters. Columns 6, 9 and
    // 14 use it where the MySQL variant uses VARBINARY, with the same VARBINARY_MAX_LENGTH bound.
    sQuery.append(columnNames_[6]);
    sQuery.append(" VARCHAR(");
    sQuery.append(VARBINARY_MAX_LENGTH);
    sQuery.append(") FOR BIT DATA,");
    sQuery.append(columnNames_[7]);
    sQuery.append(" VARCHAR (");
    sQuery.append(DBTable.VARCHAR_MAX_LENGTH);
    sQuery.append("),");
    sQuery.append(columnNames_[8]);
    sQuery.append(" VARCHAR (");
    sQuery.append(DBTable.VARCHAR_MAX_LENGTH);
    // Column 8, not column 0, is the primary key, which makes it unique and non-null without an
    // explicit NOT NULL. Columns 4 to 7 and 9 to 14 accept null.
    sQuery.append(") PRIMARY KEY,");
    sQuery.append(columnNames_[9]);
    sQuery.append(" VARCHAR(");
    sQuery.append(VARBINARY_MAX_LENGTH);
    sQuery.append(") FOR BIT DATA,");
    sQuery.append(columnNames_[10]);
    sQuery.append(" VARCHAR (");
    sQuery.append(DBTable.VARCHAR_MAX_LENGTH);
    sQuery.append("),");
    sQuery.append(columnNames_[11]);
    // Columns 11 and 12 are SMALLINT here, where the MySQL variant declares them BIT.
    sQuery.append(" SMALLINT,");
    sQuery.append(columnNames_[12]);
    sQuery.append(" SMALLINT,");
    sQuery.append(columnNames_[13]);
    sQuery.append(" INTEGER,");
    sQuery.append(columnNames_[14]);
    sQuery.append(" VARCHAR(");
    sQuery.append(VARBINARY_MAX_LENGTH);
    sQuery.append(") FOR BIT DATA");
    sQuery.append(")");
    return sQuery.toString();
  }
}
