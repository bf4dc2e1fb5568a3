package iaik.pki.store.revocation.dbcrl;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.store.certstore.database.DBStoreException;
import iaik.pki.store.certstore.database.tables.DBTable;
import iaik.pki.store.revocation.dbcrl.tables.DBRevCertificateTable;
import iaik.pki.store.revocation.dbcrl.tables.DBRevCrlTable;
import iaik.pki.store.revocation.dbcrl.util.RevCertCRLDBEntry;
import iaik.pki.store.revocation.dbcrl.util.RevokedCertificateDBEntry;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.util.encoders.Hex;

/**
 * The CRLs and revoked certificates kept in a database, over one JDBC connection. The tables are
 * created when the connection is opened, the CRL table first for the certificate table's foreign
 * key. A failing statement is reported with the database's SQL state and message, and the
 * connection is dropped, so that the next call opens a fresh one. CRL rows read are kept until
 * flushDBCache.
 */
public class RevCertDBStore {

  protected static Log log_ = LogFactory.getLog("pki");

  protected String jdbcUrl_;
  protected DBRevCrlTable crlTable_;
  protected DBRevCertificateTable certTable_;
  protected Connection connection_;
  /** CRL entries by crlidhash */
  protected Map crlCache_ = new HashMap();

  RevCertDBStore(String jdbcUrl, DBRevCrlTable crlTable, DBRevCertificateTable certTable, TransactionId transId)
      throws DBStoreException {
    jdbcUrl_ = jdbcUrl;
    crlTable_ = crlTable;
    certTable_ = certTable;
    // Opens the connection right away, so an unreachable database or a failing table creation
    // throws from the factory, not on first use.
    run("open the database", con -> null, transId);
  }

  /**
   * One unit of database work, run on the shared connection.
   */
  private interface Work {
    Object run(Connection con) throws SQLException;
  }

  /** runs the work on the connection, which is opened (and the tables created) if needed */
  protected synchronized Object run(String what, Work work, TransactionId transId) throws DBStoreException {
    try {
      // The tables are created before connection_ is set, so if creation fails the next call opens
      // and creates again. The lock serializes all statements on the one connection.
      if (connection_ == null) {
        Connection con = DriverManager.getConnection(jdbcUrl_);
        crlTable_.create(con);
        certTable_.create(con);
        connection_ = con;
      }
      return work.run(connection_);
    } catch (SQLException ex) {
      // The SQL state and the vendor error code both go into the log message and the exception.
      String msg = "Cannot " + what + ": SQL state " + ex.getSQLState() + ", error " + ex.getErrorCode() + ": " + ex.getMessage();
      log_.warn(transId, msg, null);
      try {
        if (connection_ != null) {
          connection_.close();
        }
      } catch (SQLException e) {
        // dropped anyway
      }
      // Cleared so that the next run opens a fresh connection.
      connection_ = null;
      throw new DBStoreException(msg, ex, getClass().getName() + ":1");
    }
  }

  /** the first row of the query as an entry of the table's kind, null if there is none */
  protected Object query(String what, String sql, Object[] values, boolean crl, TransactionId transId) throws DBStoreException {
    return run(what, con -> {
      try (PreparedStatement ps = DBTable.prepare(con, sql, values)) {
        // Only the first row is read; with the newest-first order of getStringSelectNewest, that
        // row is the newest CRL.
        ps.setMaxRows(1);
        try (ResultSet rs = ps.executeQuery()) {
          // The crl flag picks the entry class, so it must match the table the SQL reads from.
          return !rs.next() ? null : crl ? (Object)new RevCertCRLDBEntry(rs) : new RevokedCertificateDBEntry(rs);
        }
      }
    }, transId);
  }

  protected int update(String what, String sql, Object[] values, TransactionId transId) throws DBStoreException {
    return ((Integer)run(what, con -> {
      try (PreparedStatement ps = DBTable.prepare(con, sql, values)) {
        // The number of rows the statement changed.
        return Integer.valueOf(ps.executeUpdate());
      }
    }, transId)).intValue();
  }

  public synchronized void flushDBCache() {
    // Needed after updateCRL, because a cached entry keeps the values read before the update.
    crlCache_.clear();
  }

  /** inserts the CRL's row with its header; updateCRL completes it */
  public void addCRL(String issuer, int version, String type, Date thisUpdate, Date nextUpdate, String crlIdHash,
      TransactionId transId) throws DBStoreException {
    // Values are ordered as the columns of getStringInsert: 0 to 4, then 8. A null date becomes
    // SQL NULL.
    Object[] values = { issuer, Integer.valueOf(version), type, timestamp(thisUpdate), timestamp(nextUpdate), crlIdHash };
    run("insert CRL " + crlIdHash, con -> Integer.valueOf(crlTable_.insert(con, values)), transId);
  }

  /** completes the CRL's row once the whole CRL is read */
  public void updateCRL(String crlIdHash, Date signatureVerificationDate, byte[] issuerCert, String fileName, byte[] idp,
      String sourceUrl, boolean signatureOk, boolean unsupportedCriticalExtension, int entries, byte[] crlNumber,
      TransactionId transId) throws DBStoreException {
    // Parameter order must follow getStringUpdate: columns 5-7, then 9-14, then the crlidhash key
    // last.
    update("update CRL " + crlIdHash, crlTable_.getStringUpdate(), new Object[] { timestamp(signatureVerificationDate),
      issuerCert, fileName, idp, sourceUrl, Boolean.valueOf(signatureOk), Boolean.valueOf(unsupportedCriticalExtension),
      Integer.valueOf(entries), crlNumber, crlIdHash }, transId);
  }

  /**
   * Stores a revoked certificate of the CRL. An earlier row of the certificate (from an older CRL)
   * is deleted first, since Derby has no REPLACE.
   */
  public void addRevokedCertificate(BigInteger serial, String issuer, Date revocationDate, int reasonCode,
      boolean unsupportedCriticalExtension, String crlIdHash, TransactionId transId) throws DBStoreException {
    String id = certIdHash(serial, issuer);
    // Values are ordered as table columns 0 to 6. The two hash values are Java hashCode of the
    // BigInteger and of the String.
    Object[] values = { id, timestamp(revocationDate), Integer.valueOf(reasonCode), Boolean.valueOf(unsupportedCriticalExtension),
      Integer.valueOf(serial.hashCode()), Integer.valueOf(issuer.hashCode()), crlIdHash };
    // The delete and the insert run in one call under the store's lock, so no other call on this
    // store runs between them.
    run("insert revoked certificate " + serial, con -> {
      try (PreparedStatement ps = DBTable.prepare(con, certTable_.getStringDelete(), new Object[] { id })) {
        ps.executeUpdate();
      }
      return Integer.valueOf(certTable_.insert(con, values));
    }, transId);
  }

  public RevokedCertificateDBEntry getRevokedCertificateEntry(BigInteger serial, String issuer, TransactionId transId)
      throws DBStoreException {
    return (RevokedCertificateDBEntry)query("read revoked certificate " + serial, certTable_.getStringSelect(),
      new Object[] { certIdHash(serial, issuer) }, false, transId);
  }

  /** @return if the certificate's entry was there */
  public boolean removeRevocedCertificatEntry(BigInteger serial, String issuer, TransactionId transId)
      throws DBStoreException {
    // True if at least one row was deleted.
    return update("remove revoked certificate " + serial, certTable_.getStringDelete(),
      new Object[] { certIdHash(serial, issuer) }, transId) > 0;
  }

  public synchronized RevCertCRLDBEntry getCLREntry(String crlIdHash, TransactionId transId) throws DBStoreException {
    // Hits come from the cache. A CRL that is not found is not cached and is queried again on
    // every call.
    RevCertCRLDBEntry entry = (RevCertCRLDBEntry)crlCache_.get(crlIdHash);
    if (entry == null) {
      entry = (RevCertCRLDBEntry)query("read CRL " + crlIdHash, crlTable_.getStringSelect(), new Object[] { crlIdHash }, true, transId);
      if (entry != null) {
        crlCache_.put(crlIdHash, entry);
      }
    }
    return entry;
  }

  /** the CRL of the type and issuer with the newest thisUpdate, null if there is none */
  public RevCertCRLDBEntry getMostRecentCRL(String type, String issuer, TransactionId transId) throws DBStoreException {
    return (RevCertCRLDBEntry)query("read newest CRL of " + issuer, crlTable_.getStringSelectNewest(false),
      new Object[] { type, issuer }, true, transId);
  }

  /** the CRL of the type and issuer with the newest thisUpdate in [from, to], null if there is none */
  public RevCertCRLDBEntry getNewestCRLInTimeInterval(Timestamp from, Timestamp to, String issuer, String type,
      TransactionId transId) throws DBStoreException {
    return (RevCertCRLDBEntry)query("read newest CRL of " + issuer, crlTable_.getStringSelectNewest(true),
      new Object[] { type, issuer, from, to }, true, transId);
  }

  /** the key of a revoked certificate: SHA-256 (hex) of issuer name and serial number */
  protected static String certIdHash(BigInteger serial, String issuer) {
    try {
      // Example: issuer "CN=A" with serial 255 hashes the UTF-8 bytes of "CN=A#255", the serial in
      // decimal. Changing this format makes rows already stored unreachable.
      return Hex.toHexString(MessageDigest.getInstance("SHA-256").digest((issuer + "#" + serial).getBytes(StandardCharsets.UTF_8)));
    } catch (NoSuchAlgorithmException ex) {
      // Every Java platform must provide SHA-256, so this is not expected to happen.
      throw new IllegalStateException(ex);
    }
  }

  protected static Timestamp timestamp(Date date) {
    // A null date passes through and is bound as SQL NULL.
    return date == null ? null : new Timestamp(date.getTime());
  }
}
