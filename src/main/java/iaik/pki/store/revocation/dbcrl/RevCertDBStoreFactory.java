/*
 * Keeps one RevCertDBStore per JDBC url in a static map and creates it on the first request from
 * the given tables. Later calls for the same url get that store back and ignore their tables.
 */
package iaik.pki.store.revocation.dbcrl;

import iaik.logging.TransactionId;
import iaik.pki.store.certstore.database.DBStoreException;
import iaik.pki.store.certstore.database.tables.DBTable;
import iaik.pki.store.revocation.dbcrl.tables.DBRevCertificateTable;
import iaik.pki.store.revocation.dbcrl.tables.DBRevCrlTable;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands out one RevCertDBStore per JDBC url.
 */
public class RevCertDBStoreFactory {

  /**
   * Keyed by the exact url string, so two spellings of one database get two stores.
   */
  protected static Map stores_ = new HashMap();

  /** @param tables the CRL table and the revoked certificate table (DBRevCertStoreParameters) */
  public static synchronized RevCertDBStore getInstance(String jdbcUrl, DBTable[] tables, TransactionId transId)
      throws DBStoreException {
    RevCertDBStore store = (RevCertDBStore)stores_.get(jdbcUrl);
    if (store == null) {
      if (tables == null) {
        throw new DBStoreException("No tables for the database \"" + jdbcUrl + "\"", null, RevCertDBStoreFactory.class.getName() + ":1");
      }
      // Index 0 must be the CRL table and index 1 the certificate table, or the casts fail. The
      // constructor opens the connection, so a failure caches nothing.
      store = new RevCertDBStore(jdbcUrl, (DBRevCrlTable)tables[0], (DBRevCertificateTable)tables[1], transId);
      stores_.put(jdbcUrl, store);
    }
    return store;
  }
}
