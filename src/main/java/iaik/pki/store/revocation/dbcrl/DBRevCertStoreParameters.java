package iaik.pki.store.revocation.dbcrl;

import iaik.pki.store.certstore.database.tables.DBTable;
import iaik.pki.store.revocation.dbcrl.tables.derby.DBRevCertTableDerby;
import iaik.pki.store.revocation.dbcrl.tables.derby.DBRevCrlTableDerby;
import iaik.pki.store.revocation.dbcrl.tables.mysql.DBRevCertTableMySQL;
import iaik.pki.store.revocation.dbcrl.tables.mysql.DBRevCrlTableMySQL;
import iaik.pki.store.revocation.dbcrl.tables.postgresql.DBRevCertTablePostgreSQL;
import iaik.pki.store.revocation.dbcrl.tables.postgresql.DBRevCrlTablePostgreSQL;

/**
 * The database of a CRL database url: the JDBC url itself, and the tables of its dialect, picked by
 * the url's scheme (jdbc:derby:, jdbc:mariadb: or jdbc:mysql:, jdbc:postgresql:).
 */
public class DBRevCertStoreParameters {

  protected String dbUrl_;

  public DBRevCertStoreParameters(String dbUrl) {
    dbUrl_ = dbUrl;
  }

  public String getJDBCUrl() {
    return dbUrl_;
  }

  /** the CRL table and the revoked certificate table, null for an unknown database */
  public DBTable[] getDBTables() {
    // Prefixes are matched case-sensitively. MariaDB and MySQL urls share the same tables.
    if (dbUrl_.startsWith("jdbc:derby:")) {
      // The CRL table comes first: the certificate table's foreign key refers to it, and
      // RevCertDBStoreFactory casts the tables by position.
      return new DBTable[] { new DBRevCrlTableDerby(), new DBRevCertTableDerby() };
    }
    if (dbUrl_.startsWith("jdbc:mariadb:") || dbUrl_.startsWith("jdbc:mysql:")) {
      return new DBTable[] { new DBRevCrlTableMySQL(), new DBRevCertTableMySQL() };
    }
    if (dbUrl_.startsWith("jdbc:postgresql:")) {
      return new DBTable[] { new DBRevCrlTablePostgreSQL(), new DBRevCertTablePostgreSQL() };
    }
    // RevCertDBStoreFactory rejects null only when it first creates the store for this url.
    return null;
  }
}
