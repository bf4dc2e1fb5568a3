/*
 * Keeps CRLs in embedded in-memory Derby databases and checks the import, lookup and removal
 * paths: RevCertCRLDownloader fetches a CRL from a file, HTTP or LDAP url and writes it to a
 * RevCertDBStore, and the store is then read directly, through the "crldb" source of
 * RevocationStore, or by validation. It reuses the hierarchy and servers of OnlineRevocationTest,
 * which are started before all tests and stopped after them, so setting
 * OnlineRevocationTest.interCrl changes what the HTTP url serves. Each test gets its own database
 * name from a counter, and its CRL files go to a per-test temporary directory.
 */
package iaik.pki.revocation;

import static iaik.pki.PKIModuleTest.config;
import static iaik.pki.TestCerts.NOW;
import static iaik.pki.TestCerts.days;
import static iaik.pki.revocation.OnlineRevocationTest.check;
import static iaik.pki.revocation.OnlineRevocationTest.ee;
import static iaik.pki.revocation.OnlineRevocationTest.inter;
import static iaik.pki.revocation.OnlineRevocationTest.module;
import static iaik.pki.revocation.RevocationTest.PAST;
import static iaik.pki.revocation.RevocationTest.TID;
import static iaik.pki.revocation.RevocationTest.info;
import static iaik.pki.revocation.RevocationTest.revoked;
import static org.junit.jupiter.api.Assertions.*;

import iaik.asn1.structures.Name;
import iaik.pki.DefaultPKIConfiguration;
import iaik.pki.PKIFactory;
import iaik.pki.PKIModule;
import iaik.pki.TestCerts;
import iaik.pki.revocation.dbcrl.config.DBCrlConfig;
import iaik.pki.revocation.dbcrl.config.DBCrlConfigEntry;
import iaik.pki.store.certstore.database.DBStoreException;
import iaik.pki.store.revocation.CRLRevocationSourceImpl;
import iaik.pki.store.revocation.DBCRLRevocationSource;
import iaik.pki.store.revocation.RevocationStore;
import iaik.pki.store.revocation.RevocationStoreException;
import iaik.pki.store.revocation.dbcrl.DBRevCertStoreParameters;
import iaik.pki.store.revocation.dbcrl.RevCertDBStore;
import iaik.pki.store.revocation.dbcrl.RevCertDBStoreFactory;
import iaik.pki.store.revocation.dbcrl.tables.mysql.DBRevCrlTableMySQL;
import iaik.pki.store.revocation.dbcrl.tables.postgresql.DBRevCrlTablePostgreSQL;
import iaik.pki.store.revocation.dbcrl.util.RevCertCRLDBEntry;
import iaik.pki.store.revocation.dbcrl.util.RevCertCRLDownloader;
import iaik.pki.store.revocation.j15.DbCrlRetriever;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.IssuingDistributionPoint;

import java.io.File;
import java.nio.file.Files;
import java.security.cert.CRLException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * CRLs kept in an embedded Derby database: imported from file, HTTP and LDAP urls (the servers of
 * OnlineRevocationTest), then asked by the CRL checks of validation.
 */
public class DbCrlRevocationTest {

  /**
   * Counter that makes every database name unique, so no test sees another test's tables or rows.
   */
  static final AtomicInteger DB = new AtomicInteger();
  @TempDir
  File dir;

  @BeforeAll
  static void servers() throws Exception {
    // Sends Derby's error log to target/derby.log.
    System.setProperty("derby.stream.error.file", "target/derby.log");
    // Creates the root, the intermediate and the HTTP and LDAP servers that the CRLs below are
    // signed by and served from.
    OnlineRevocationTest.servers();
  }

  @AfterAll
  static void stop() throws Exception {
    OnlineRevocationTest.stop();
  }

  /** a fresh in-memory database */
  static String db() {
    // The memory: prefix keeps the database in memory, and create=true creates it when the store
    // first connects.
    return "jdbc:derby:memory:crls" + DB.incrementAndGet() + ";create=true";
  }

  static RevCertDBStore store(String url) throws Exception {
    DBRevCertStoreParameters p = new DBRevCertStoreParameters(url);
    // The tables come from the parameters, which choose them by the form of the JDBC url.
    return RevCertDBStoreFactory.getInstance(p.getJDBCUrl(), p.getDBTables(), TID);
  }

  /** a CRL of the intermediate with an IDP and the certificates revoked yesterday: cert, reason, ... */
  static byte[] crl(Date thisUpdate, Date nextUpdate, Object... certReason) throws Exception {
    // The CRL is issued in the intermediate's name and signed with its key, so the downloader's
    // signature check passes against inter.cert.
    X509v2CRLBuilder b = new X509v2CRLBuilder(inter.name(), thisUpdate);
    if (nextUpdate != null) {
      b.setNextUpdate(nextUpdate);
    }
    // Arguments come in pairs: a certificate at an even index and its Integer reason at the next
    // index; every entry gets the revocation date PAST. An odd number of arguments throws an
    // out-of-bounds error.
    for (int i = 0; i < certReason.length; i += 2) {
      b.addCRLEntry(((X509Certificate)certReason[i]).getSerialNumber(), PAST, (Integer)certReason[i + 1]);
    }
    b.addExtension(Extension.issuingDistributionPoint, true, new org.bouncycastle.asn1.x509.IssuingDistributionPoint(
      new DistributionPointName(new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, "http://crl"))), false, false));
    return b.build(TestCerts.signer(inter.keys.getPrivate())).getEncoded();
  }

  /** imports the CRL from a file */
  void add(RevCertDBStore store, byte[] crl) throws Exception {
    // The entry carries only the file url, with no alternative urls and no issuer certificate; the
    // intermediate is passed separately as the CRL issuer.
    new RevCertCRLDownloader(store, dir.getPath(), TID).downloadCRLAndAddToDB(new DBCrlConfigEntry(write(crl), null, null), inter.cert);
  }

  /** the url of a file with the CRL */
  String write(byte[] crl) throws Exception {
    File f = File.createTempFile("crl", ".der", dir);
    Files.write(f.toPath(), crl);
    // A file: URI lets the downloader read the CRL through the same url path as the remote
    // sources.
    return f.toURI().toString();
  }

  /** the "crldb" source of the database for the certificate at the date, null if it has no answer */
  static DBCRLRevocationSource source(String url, X509Certificate cert, Date date) throws Exception {
    // The url of the database is the location handed to RevocationStore, the certificate is the
    // one to be checked at date, and the result is cast to the database source.
    return (DBCRLRevocationSource)new RevocationStore(config()).getRevocationSource(url, "crldb", date, 0, cert, null, false, null, TID);
  }

  static String issuer() {
    // The intermediate's DN as a string, the issuer key that the store's lookups use.
    return ((Name)inter.cert.getSubjectDN()).getName();
  }

  @Test
  void importFromHttpFileAndLdap() throws Exception {
    X509Certificate rev = ee("DbRevoked", null, null), good = ee("DbGood", null, null);
    // The HTTP server now serves a CRL that revokes rev for key compromise and expires one day
    // after NOW.
    OnlineRevocationTest.interCrl = crl(PAST, days(1), rev, CRLReason.keyCompromise);
    RevCertDBStore store = store(db());
    // the first url is down, the next one serves the CRL
    new RevCertCRLDownloader(store, dir.getPath(), TID).downloadCRLAndAddToDB(new DBCrlConfigEntry(OnlineRevocationTest.deadUrl,
      new String[] { OnlineRevocationTest.crlUrl }, inter.cert), inter.cert);
    assertEquals(CRLReason.keyCompromise, store.getRevokedCertificateEntry(rev.getSerialNumber(), issuer(), TID).getReasonCode());
    assertNull(store.getRevokedCertificateEntry(good.getSerialNumber(), issuer(), TID));
    // Asks for the newest stored CRL of type "crl" for this issuer, with the issuer certificate
    // and file name kept alongside it.
    RevCertCRLDBEntry e = store.getMostRecentCRL("crl", issuer(), TID);
    assertTrue(e.isSignatureOk());
    assertEquals(inter.cert, e.getIssuerCertificate());
    // The stored file holds exactly the bytes that were downloaded.
    assertArrayEquals(OnlineRevocationTest.interCrl, Files.readAllBytes(new File(e.getFileName()).toPath()));
    // from the directory: a second CRL
    new RevCertCRLDownloader(store, dir.getPath(), TID).downloadCRLAndAddToDB(new DBCrlConfigEntry(
      "ldap://127.0.0.1:" + OnlineRevocationTest.ldap.getListenPort() + "/cn=Inter,o=Rev", null, inter.cert), inter.cert);
    // The LDAP import adds a second CRL file; the filter counts only files with names of 68
    // characters, which leaves out the temporary CRL files that write creates.
    assertEquals(2, dir.list((d, n) -> n.length() == 68).length);
  }

  @Test
  void signatureCheckedBeforeImport() throws Exception {
    RevCertDBStore store = store(db());
    byte[] crl = crl(PAST, days(1), ee("DbSig", null, null), CRLReason.superseded);
    // a certificate of the same name with another key: the cert stores are searched
    TestCerts rekeyed = OnlineRevocationTest.root.issue("CN=Inter,O=Rev", true);
    // Configuring the factory creates the cert info store that is filled below.
    PKIFactory.getInstance().configure(config(), TID);
    CRLException ex = assertThrows(CRLException.class, () -> new RevCertCRLDownloader(store, dir.getPath(), TID)
      .downloadCRLAndAddToDB(new DBCrlConfigEntry(write(crl), null, null), rekeyed.cert));
    assertTrue(ex.getMessage().contains("could NOT verify"));
    // The failed import left no CRL in the store.
    assertNull(store.getMostRecentCRL("crl", issuer(), TID));
    // Once the real intermediate is in the cert info store, the downloader finds a certificate by
    // that name that verifies the CRL, even though rekeyed is passed again.
    PKIFactory.getInstance().getCertInfoStore().createCertInfo(inter.cert, true, TID);
    new RevCertCRLDownloader(store, dir.getPath(), TID).downloadCRLAndAddToDB(new DBCrlConfigEntry(write(crl), null, null), rekeyed.cert);
    assertEquals(inter.cert, store.getMostRecentCRL("crl", issuer(), TID).getIssuerCertificate());
  }

  @Test
  void validationAsksTheDatabase() throws Exception {
    X509Certificate rev = ee("DbVRevoked", null, null), good = ee("DbVGood", null, null);
    OnlineRevocationTest.interCrl = crl(PAST, days(1), rev, CRLReason.keyCompromise);
    String url = db();
    DBCrlConfig db = new DBCrlConfig(url, dir.getPath());
    db.addEntry(new DBCrlConfigEntry(OnlineRevocationTest.crlUrl, null, inter.cert));
    DefaultPKIConfiguration config = config();
    // With the database configuration set, configuring the factory in module downloads every entry
    // (here the HTTP url) into the database before any validation.
    config.setDataBaseCRLConfig(db);
    // configuring imports the CRL
    PKIModule m = module(config, new RevocationProfile());
    // Times are compared in whole seconds because CRL times carry no milliseconds, while PAST may
    // have some.
    assertEquals(PAST.getTime() / 1000, revoked(check(m, rev), "keyCompromise").getRevocationTime().getTime() / 1000);
    // The first revocation source of the good certificate is the CRL from the database, and it
    // reports the database url as its URI.
    CRLRevocationSourceImpl s = (CRLRevocationSourceImpl)info(check(m, good), good).getRevocationSources().get(0);
    assertEquals(url, s.getUri());
    assertArrayEquals(OnlineRevocationTest.interCrl, s.toByteArray());
    assertArrayEquals(OnlineRevocationTest.interCrl, s.getCRL().readAllBytes());
    assertTrue(s.getExtension(IssuingDistributionPoint.oid) instanceof IssuingDistributionPoint);
    // The root did not sign this CRL, so verifying it against the root certificate throws.
    assertThrows(RevocationStoreException.class, () -> s.verify(null, OnlineRevocationTest.root.cert));
    // without the database, nobody knows
    assertEquals("NoServiceConfigured", OnlineRevocationTest.reason(check(module(config(), new RevocationProfile()), good)));
  }

  @Test
  void removalAndNewerCrl() throws Exception {
    X509Certificate a = ee("DbA", null, null), held = ee("DbHeld", null, null);
    String url = db();
    RevCertDBStore store = store(url);
    // The older CRL (thisUpdate day -3) lists a and held; the newer one (day -2) lists only a.
    add(store, crl(days(-3), days(1), a, CRLReason.keyCompromise, held, CRLReason.certificateHold));
    byte[] newer = crl(days(-2), days(1), a, CRLReason.keyCompromise);
    add(store, newer);
    // Of the two CRLs, the one with thisUpdate day -2 is reported as the most recent.
    assertEquals(days(-2).getTime() / 1000, store.getMostRecentCRL("crl", issuer(), TID).getThisUpdate().getTime() / 1000);
    // For a, the source answers with the newer CRL's bytes.
    assertArrayEquals(newer, ((CRLRevocationSourceImpl)source(url, a, NOW)).toByteArray());
    // the hold is lifted: its entry (of the older CRL) is removed
    DBCRLRevocationSource s = source(url, held, NOW);
    // held is found through the older CRL's entry even though the newer CRL no longer lists it.
    assertNotNull(s.containsCertificate(held));
    assertTrue(s.removeRevokedCertificateEntry(held.getSerialNumber(), issuer()));
    // The second removal returns false because the entry is already gone.
    assertFalse(s.removeRevokedCertificateEntry(held.getSerialNumber(), issuer()));
    assertNull(source(url, held, NOW).containsCertificate(held));
    // Removing held's entry leaves a's entries in place.
    assertNotNull(source(url, a, NOW).containsCertificate(a));
    // the same CRL again: the database's error is reported
    CRLException ex = assertThrows(CRLException.class, () -> add(store, newer));
    // SQL state 23505 is the standard code for a unique constraint violation, raised by storing
    // the same CRL twice; the assertion shows the message when it fails.
    assertTrue(ex.getMessage().contains("SQL state 23505"), ex.getMessage());
  }

  @Test
  void tablesCreatedOnceCrlTableFirst() throws Exception {
    String url = db();
    // The first store creates the tables in the new database.
    store(url);
    // another store on the same database keeps its tables
    store(url.replace(";create=true", ""));
    // The foreign key of REVCERT_REVOKED refers to REVCERT_CRLDOWN.CRLIDHASH. Such a key can only
    // be declared once the referenced table exists, which is why the CRL table comes first.
    try (Connection con = DriverManager.getConnection(url);
        ResultSet rs = con.getMetaData().getImportedKeys(null, null, "REVCERT_REVOKED")) {
      assertTrue(rs.next());
      assertEquals("REVCERT_CRLDOWN", rs.getString("PKTABLE_NAME"));
      assertEquals("CRLIDHASH", rs.getString("PKCOLUMN_NAME"));
    }
  }

  @Test
  void timeIntervalQuery() throws Exception {
    String url = db();
    RevCertDBStore store = store(url);
    // Three CRLs with thisUpdate at days -5, -4 and +1, each valid for 10 days.
    add(store, crl(days(-5), days(5)));
    add(store, crl(days(-4), days(6)));
    byte[] future = crl(days(1), days(11));
    add(store, future);
    // The interval from day -6 to day -4 holds the CRLs of days -5 and -4, and the newest of them,
    // day -4, is returned, so the end of the interval is included.
    RevCertCRLDBEntry e = store.getNewestCRLInTimeInterval(new Timestamp(days(-6).getTime()), new Timestamp(days(-4).getTime()), issuer(), "crl", TID);
    assertEquals(days(-4).getTime() / 1000, e.getThisUpdate().getTime() / 1000);
    // No CRL has its thisUpdate between days 2 and 3.
    assertNull(store.getNewestCRLInTimeInterval(new Timestamp(days(2).getTime()), new Timestamp(days(3).getTime()), issuer(), "crl", TID));
    // Only CRLs of type "crl" were stored, so a query for "deltacrl" finds none.
    assertNull(store.getNewestCRLInTimeInterval(new Timestamp(days(-6).getTime()), new Timestamp(days(3).getTime()), issuer(), "deltacrl", TID));
    // an expired certificate: the newest CRL from the validation date to its end plus a CRL life cycle (10 days)
    X509Certificate expired = inter.issue("CN=DbExpired,O=Rev", false, days(-30), days(-3)).cert;
    CRLRevocationSourceImpl s = (CRLRevocationSourceImpl)source(url, expired, NOW);
    assertArrayEquals(future, s.toByteArray());
    // a certificate not yet valid has no CRL, also on a source that answered before
    X509Certificate notYet = inter.issue("CN=DbNotYet,O=Rev", false, days(2), days(30)).cert;
    // notYet starts at day +2, after NOW, so updating the source for it throws even though the
    // source answered for another certificate.
    assertThrows(RevocationStoreException.class, () -> new DbCrlRetriever(NOW).update(s, List.of(notYet), TID));
  }

  @Test
  void missingCrlFileAndNextUpdate() throws Exception {
    String url = db();
    // A CRL without nextUpdate is still imported.
    add(store(url), crl(PAST, null));
    X509Certificate cert = ee("DbNoFile", null, null);
    CRLRevocationSourceImpl s = (CRLRevocationSourceImpl)source(url, cert, NOW);
    // The certificate is not on the CRL, so the lookup finds no entry.
    assertNull(((DBCRLRevocationSource)s).containsCertificate(cert));
    // Deleting the stored CRL files leaves the database rows without the files they name.
    for (File f : dir.listFiles()) {
      f.delete();
    }
    // The bytes are read from the missing file, so toByteArray throws, while getCRL returns null.
    assertThrows(RevocationStoreException.class, s::toByteArray);
    assertNull(s.getCRL());
  }

  @Test
  void tablesByJdbcUrl() throws Exception {
    // The tables are chosen by the JDBC url prefix, and mariadb urls also get the MySQL tables.
    assertTrue(new DBRevCertStoreParameters("jdbc:mariadb://localhost/crls").getDBTables()[0] instanceof DBRevCrlTableMySQL);
    assertTrue(new DBRevCertStoreParameters("jdbc:mysql://localhost/crls").getDBTables()[0] instanceof DBRevCrlTableMySQL);
    assertTrue(new DBRevCertStoreParameters("jdbc:postgresql://localhost/crls").getDBTables()[0] instanceof DBRevCrlTablePostgreSQL);
    // No driver accepts the nodb url, so creating the store throws DBStoreException.
    assertThrows(DBStoreException.class, () -> store("jdbc:nodb:crls"));
    // a database that cannot be opened answers nothing
    assertNull(source("jdbc:nodb:crls", ee("DbNone", null, null), NOW));
  }
}
