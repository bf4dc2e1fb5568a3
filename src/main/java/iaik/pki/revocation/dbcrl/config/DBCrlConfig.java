package iaik.pki.revocation.dbcrl.config;

import java.util.ArrayList;
import java.util.List;

/**
 * The CRLs kept in a database: the database's JDBC url, the directory for the CRL files, and the
 * CRLs to import.
 */
public class DBCrlConfig {

  protected String dbUrl_;
  protected String crlDirectory_;
  /**
   * DBCrlUpdater imports these in insertion order. addEntry does not drop duplicates.
   */
  protected List entries_ = new ArrayList();

  /**
   * @param dbUrl the JDBC url; its scheme picks the SQL dialect (jdbc:derby:, jdbc:mariadb: or
   *   jdbc:mysql:, jdbc:postgresql:)
   * @param crlDirectory where the imported CRL files are kept
   */
  public DBCrlConfig(String dbUrl, String crlDirectory) {
    dbUrl_ = dbUrl;
    crlDirectory_ = crlDirectory;
  }

  public String getDbUrl() {
    return dbUrl_;
  }

  public String getCrlDirectory() {
    return crlDirectory_;
  }

  public void addEntry(DBCrlConfigEntry entry) {
    entries_.add(entry);
  }

  /** the DBCrlConfigEntries */
  public List getEntries() {
    // Returns the live list, not a copy, so changes to it change what gets imported.
    return entries_;
  }
}
