/*
 * Runs one import pass over the configured CRLs. It opens the revocation database from the
 * configured url, builds one downloader over that database and the CRL directory, and hands it
 * each entry with its issuer certificate. A failing entry is logged as a warning and the loop
 * moves to the next, so one bad source does not stop the rest.
 */
package iaik.pki.revocation.dbcrl;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.revocation.dbcrl.config.DBCrlConfig;
import iaik.pki.revocation.dbcrl.config.DBCrlConfigEntry;
import iaik.pki.store.certstore.database.DBStoreException;
import iaik.pki.store.revocation.dbcrl.DBRevCertStoreParameters;
import iaik.pki.store.revocation.dbcrl.RevCertDBStore;
import iaik.pki.store.revocation.dbcrl.RevCertDBStoreFactory;
import iaik.pki.store.revocation.dbcrl.util.RevCertCRLDownloader;

import java.io.IOException;
import java.security.cert.CRLException;
import java.util.Iterator;

/**
 * Imports each CRL of the configuration into its database; a CRL that cannot be imported is
 * logged and skipped.
 */
public class DBCrlUpdater {

  protected static Log log_ = LogFactory.getLog("pki");

  protected DBCrlConfig config_;

  public DBCrlUpdater(DBCrlConfig config) {
    config_ = config;
  }

  /** @throws DBStoreException if the database cannot be opened */
  public void update(TransactionId transId) throws DBStoreException {
    DBRevCertStoreParameters params = new DBRevCertStoreParameters(config_.getDbUrl());
    // Opened once per call; a failure here ends the pass before any CRL is read.
    RevCertDBStore store = RevCertDBStoreFactory.getInstance(params.getJDBCUrl(), params.getDBTables(), transId);
    RevCertCRLDownloader downloader = new RevCertCRLDownloader(store, config_.getCrlDirectory(), transId);
    for (Iterator it = config_.getEntries().iterator(); it.hasNext(); ) {
      DBCrlConfigEntry entry = (DBCrlConfigEntry)it.next();
      try {
        downloader.downloadCRLAndAddToDB(entry, entry.getIssuerCertificate());
      } catch (CRLException | IOException ex) {
        log_.warn(transId, "Cannot import CRL from \"" + entry.getUrl() + "\": " + ex.getMessage(), ex);
      }
    }
  }
}
