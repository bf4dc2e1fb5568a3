/*
 * Serves revocation data over loopback and checks how validation fetches and uses it. Setup starts
 * an HTTP server with an OCSP responder at /ocsp and the intermediate's CRL at /inter.crl, an
 * in-memory LDAP directory holding a CRL, a url whose port no longer listens, and a socket that
 * accepts connections but never answers. Tests shape the answers through shared static state
 * (STATUS, interCrl, certHashOf), make end entities of the intermediate with ee, then validate
 * through module and check, and count server hits to see what was cached. The same servers and
 * fields are used by DbCrlRevocationTest, so each test sets interCrl before relying on it.
 */
package iaik.pki.revocation;

import static iaik.pki.PKIModuleTest.config;
import static iaik.pki.TestCerts.NOW;
import static iaik.pki.revocation.RevocationTest.PAST;
import static iaik.pki.revocation.RevocationTest.TID;
import static iaik.pki.revocation.RevocationTest.crl;
import static iaik.pki.revocation.RevocationTest.failed;
import static iaik.pki.revocation.RevocationTest.info;
import static iaik.pki.revocation.RevocationTest.revoked;
import static org.junit.jupiter.api.Assertions.*;

import iaik.pki.DefaultPKIConfiguration;
import iaik.pki.PKIFactory;
import iaik.pki.PKIModule;
import iaik.pki.PKIProfile;
import iaik.pki.PKIResult;
import iaik.pki.TestCerts;
import iaik.pki.pathvalidation.ValidationProfile;
import iaik.pki.store.revocation.RevocationSource;
import iaik.pki.store.truststore.TrustStoreProfile;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.ocsp.OCSPResponse;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;

import java.io.File;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.isismtt.ISISMTTObjectIdentifiers;
import org.bouncycastle.asn1.isismtt.ocsp.CertHash;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Revocation data fetched from the services the certificates and the configuration name: an OCSP
 * responder and CRLs over HTTP, a CRL file and an LDAP directory, all on loopback.
 */
public class OnlineRevocationTest {

  /**
   * root anchors every module built here and inter issues every end entity of ee and signs the
   * OCSP responses and intermediate CRLs.
   */
  static TestCerts root, inter;
  /**
   * The root's CRL lists no certificates and is handed to every validation, so the intermediate
   * always checks as not revoked.
   */
  static X509CRL rootCrl;
  /**
   * volatile because the HTTP server's threads read it while the tests replace it.
   */
  static volatile byte[] interCrl;  // served at crlUrl
  static HttpServer http;
  static InMemoryDirectoryServer ldap;
  /**
   * Connections complete through the listen backlog but are never accepted or answered, so a
   * client waits until its read timeout.
   */
  static ServerSocket silent;  // accepts connections, never answers
  static String base, ocspUrl, crlUrl, deadUrl;
  /** OCSP statuses by serial (good if absent) and the certificates by serial */
  static final Map<BigInteger, CertificateStatus> STATUS = new ConcurrentHashMap<>();
  static final Map<BigInteger, X509Certificate> CERTS = new ConcurrentHashMap<>();
  /**
   * Counts of requests to the responder and to the CRL url, which show whether a second validation
   * reused a cached answer.
   */
  static final AtomicInteger OCSP_HITS = new AtomicInteger(), CRL_HITS = new AtomicInteger();
  /** CertHash in responses: null none, else of the certificate with this serial */
  static volatile BigInteger certHashOf;
  /**
   * The last parsed request, kept so a test can check its CertID hash algorithm and nonce.
   */
  static volatile OCSPReq lastRequest;

  @BeforeAll
  static void servers() throws Exception {
    root = TestCerts.root("CN=Root,O=Rev");
    inter = root.issue("CN=Inter,O=Rev", true);
    rootCrl = crl(root, PAST, 0);
    // Port 0 takes a free port on the loopback address; the real port is read back after start.
    http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    http.createContext("/ocsp", OnlineRevocationTest::ocsp);
    http.createContext("/inter.crl", ex -> {
      CRL_HITS.incrementAndGet();
      reply(ex, interCrl);
    });
    http.start();
    base = "http://127.0.0.1:" + http.getAddress().getPort();
    ocspUrl = base + "/ocsp";
    crlUrl = base + "/inter.crl";
    // The socket is opened only to learn a free port and is closed at once, so deadUrl points at a
    // port with nothing listening and connections to it are refused.
    try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      deadUrl = "http://127.0.0.1:" + s.getLocalPort() + "/ocsp";
    }
    // A backlog of 50 lets many connections queue without accept ever being called.
    silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig("o=Rev");
    // Without a schema the server does not check object classes or attributes, so the
    // cRLDistributionPoint entry with a binary CRL is stored as given.
    cfg.setSchema(null);
    cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
    ldap = new InMemoryDirectoryServer(cfg);
    ldap.startListening();
    ldap.add(new Entry("o=Rev", new Attribute("objectClass", "organization"), new Attribute("o", "Rev")));
    // The directory's CRL is issued by the intermediate and lists nobody.
    ldap.add(new Entry("cn=Inter,o=Rev", new Attribute("objectClass", "cRLDistributionPoint"),
      new Attribute("cn", "Inter"), new Attribute("certificateRevocationList;binary", crl(inter, PAST, 0).getEncoded())));
  }

  @AfterAll
  static void stop() throws Exception {
    http.stop(0);
    ldap.shutDown(true);
    silent.close();
  }

  static void reply(HttpExchange ex, byte[] body) throws java.io.IOException {
    // The content length is sent first, and the exchange is closed after the body is written, so
    // the client sees a complete response.
    ex.sendResponseHeaders(200, body.length);
    ex.getResponseBody().write(body);
    ex.close();
  }

  /** the responder: answers for the CertIDs asked, echoes the nonce, signs as the intermediate */
  static void ocsp(HttpExchange ex) throws java.io.IOException {
    try {
      OCSPReq req = new OCSPReq(ex.getRequestBody().readAllBytes());
      lastRequest = req;
      OCSP_HITS.incrementAndGet();
      // The response identifies the responder by the intermediate's name and is signed with its
      // key, so the intermediate acts as responder for its own certificates.
      BasicOCSPRespBuilder b = new BasicOCSPRespBuilder(new RespID(inter.name()));
      for (Req r : req.getRequestList()) {
        CertificateID id = r.getCertID();
        Extensions ext = null;
        // When certHashOf is set, every single response carries the SHA-256 hash of that
        // certificate in a CertHash extension, whichever certificate was asked about.
        if (certHashOf != null) {
          byte[] hash = MessageDigest.getInstance("SHA-256").digest(CERTS.get(certHashOf).getEncoded());
          ext = new Extensions(TestCerts.ext(ISISMTTObjectIdentifiers.id_isismtt_at_certHash, false,
            new CertHash(new AlgorithmIdentifier(org.bouncycastle.asn1.nist.NISTObjectIdentifiers.id_sha256), hash)));
        }
        // Each response is valid from NOW until one day later.
        b.addResponse(id, STATUS.get(id.getSerialNumber()), NOW, TestCerts.days(1), ext);
      }
      Extension nonce = req.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
      // The nonce of the request, if any, is copied into the response, which lets a client that
      // sent a nonce match the reply to its request.
      if (nonce != null) {
        b.setResponseExtensions(new Extensions(nonce));
      }
      reply(ex, new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL,
        b.build(TestCerts.signer(inter.keys.getPrivate()), null, NOW)).getEncoded());
    } catch (Exception e) {
      // Any failure while parsing or building gives status 500 with no body (length -1).
      ex.sendResponseHeaders(500, -1);
      ex.close();
    }
  }

  /** an end entity of the intermediate with AIA OCSP and CRL distribution point urls (null for none) */
  static X509Certificate ee(String cn, String ocsp, String crl) throws Exception {
    Extension aia = ocsp == null ? null : TestCerts.ext(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(
      new AccessDescription(X509ObjectIdentifiers.id_ad_ocsp, new GeneralName(GeneralName.uniformResourceIdentifier, ocsp))));
    Extension dp = crl == null ? null : TestCerts.ext(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] {
      new DistributionPoint(new DistributionPointName(new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, crl))), null, null) }));
    // Only the extensions that were requested go into the array, since issue takes them as varargs
    // and must not receive null elements.
    Extension[] ext = aia == null ? (dp == null ? new Extension[0] : new Extension[] { dp })
      : dp == null ? new Extension[] { aia } : new Extension[] { aia, dp };
    X509Certificate c = inter.issue("CN=" + cn + ",O=Rev", false, ext).cert;
    // Registered by serial so the responder can hash the certificate when certHashOf names it.
    CERTS.put(c.getSerialNumber(), c);
    return c;
  }

  static PKIModule module(DefaultPKIConfiguration config, PKIProfile profile) throws Exception {
    // The factory is configured globally before the module is taken, so each call replaces the
    // configuration of every module made before it.
    PKIFactory.getInstance().configure(config, TID);
    return PKIFactory.getInstance().getPKIModule(profile);
  }

  static PKIModule module(DefaultPKIConfiguration config, RevocationProfile rp) throws Exception {
    // The root is the only trusted certificate; the profile is built from a
    // ValidationProfile(true) and the given revocation profile.
    return module(config, new PKIProfile(new TrustStoreProfile(new X509Certificate[] { root.cert }), new ValidationProfile(true), rp, 0, false));
  }

  /** validates now; the intermediate's status comes from the root's CRL, given here */
  static PKIResult check(PKIModule m, X509Certificate cert, OCSPResponse... ocsp) throws Exception {
    // The intermediate is passed as the only other chain certificate together with the root's CRL,
    // and OCSP responses are passed only when given, otherwise null.
    return m.validateCertificate(NOW, cert, new X509Certificate[] { inter.cert }, new X509CRL[] { rootCrl },
      ocsp.length == 0 ? null : ocsp, false, null, TID);
  }

  static String reason(PKIResult r) {
    // The failed status is cast to ErrorRevocationStatus, so the result must be a revocation
    // failure of that kind.
    return ((ErrorRevocationStatus)failed(r)).getReason();
  }

  @Test
  void ocspOverHttp() throws Exception {
    X509Certificate good = ee("Good", ocspUrl, null), rev = ee("Revoked", ocspUrl, null), unknown = ee("Unknown", ocspUrl, null);
    STATUS.put(rev.getSerialNumber(), new RevokedStatus(PAST, CRLReason.keyCompromise));
    STATUS.put(unknown.getSerialNumber(), new UnknownStatus());
    // The profile asks for SHA-256 CertIDs and tries OCSP before CRLs.
    PKIModule m = module(config(), new RevocationProfile("SHA-256", new String[] { "ocsp", "crl" }));
    // good reports the responder's url as the source of its status.
    RevocationSource s = (RevocationSource)info(check(m, good), good).getRevocationSources().get(0);
    assertEquals(ocspUrl, s.getUri());
    // the request: a SHA-256 CertID as the profile says, and a nonce
    CertificateID id = lastRequest.getRequestList()[0].getCertID();
    assertEquals(org.bouncycastle.asn1.nist.NISTObjectIdentifiers.id_sha256, id.getHashAlgOID());
    assertNotNull(lastRequest.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce));
    assertEquals(PAST.getTime() / 1000, revoked(check(m, rev), "keyCompromise").getRevocationTime().getTime() / 1000);
    // An unknown status from the responder is reported with the reason "Unspecified", not as valid
    // or revoked.
    assertEquals("Unspecified", reason(check(m, unknown)));
    // responses are kept per certificate while current
    int hits = OCSP_HITS.get();
    assertTrue(check(m, good).isCertificateValid());
    revoked(check(m, rev), "keyCompromise");
    // No new request reached the responder, so both answers came from the cache.
    assertEquals(hits, OCSP_HITS.get());
    // a certificate without AIA: the alternative distribution point of the configuration
    DefaultPKIConfiguration config = config();
    // The configuration adds the responder as the OCSP url for certificates issued by the
    // intermediate.
    config.addOCSPDistributionPoint(inter.cert, ocspUrl);
    X509Certificate noAia = ee("NoAia", null, null);
    assertTrue(check(module(config, new RevocationProfile()), noAia).isCertificateValid());
    // Exactly one request was added, for the certificate without AIA.
    assertEquals(hits + 1, OCSP_HITS.get());
  }

  @Test
  void positiveResponder() throws Exception {
    X509Certificate cert = ee("Positive", ocspUrl, null);
    DefaultPKIConfiguration config = config();
    // A positive responder's answer is only trusted when it carries the hash of the certificate
    // being checked.
    config.addPositiveOCSPResponder(ocspUrl);
    try {
      // The responses now carry the hash of the certificate under test, so the good answer counts.
      certHashOf = cert.getSerialNumber();
      assertTrue(check(module(config, new RevocationProfile()), cert).isCertificateValid());
      // the hash of another certificate, or none: the responder does not know the certificate
      certHashOf = ee("Other", null, null).getSerialNumber();
      assertEquals("PositiveOCSPResponder", reason(check(module(config, new RevocationProfile()), cert)));
      certHashOf = null;
      assertEquals("PositiveOCSPResponder", reason(check(module(config, new RevocationProfile()), cert)));
    } finally {
      // Resetting in finally keeps the hash extension out of other tests' responses even if an
      // assertion fails.
      certHashOf = null;
    }
  }

  @Test
  void crlDownload(@TempDir File dir) throws Exception {
    X509Certificate good = ee("CrlGood", null, crlUrl), rev = ee("CrlRevoked", null, crlUrl);
    File file = new File(dir, "inter.crl");
    X509Certificate fromFile = ee("FileRevoked", null, file.toURI().toString()), noDp = ee("NoDp", null, null);
    // One CRL revokes rev, fromFile and noDp for cessation of operation; the same bytes are served
    // over HTTP and written to the file.
    interCrl = crl(inter, PAST, CRLReason.cessationOfOperation, rev, fromFile, noDp).getEncoded();
    Files.write(file.toPath(), interCrl);
    String ldapUrl = "ldap://127.0.0.1:" + ldap.getListenPort() + "/cn=Inter,o=Rev?certificateRevocationList;binary";
    PKIModule m = module(config(), new RevocationProfile());
    int hits = CRL_HITS.get();
    // The first validation fetches the CRL; the next two reuse it.
    assertTrue(check(m, good).isCertificateValid());
    revoked(check(m, rev), "cessationOfOperation");
    assertTrue(check(m, good).isCertificateValid());
    // kept while current: fetched once for three validations
    assertEquals(hits + 1, CRL_HITS.get());
    // an alternative distribution point from the configuration
    DefaultPKIConfiguration config = config();
    // The CRL url is configured for certificates of the intermediate, which gives noDp, with no
    // distribution point of its own, a CRL to check.
    config.addCrlDistributionPoint(inter.cert, crlUrl);
    revoked(check(module(config, new RevocationProfile()), noDp), "cessationOfOperation");
    revoked(check(m, fromFile), "cessationOfOperation");
    // the directory's CRL revokes nobody
    X509Certificate fromLdap = ee("Ldap", null, ldapUrl);
    // The certificate passes against the directory's CRL, and its source reports the LDAP url.
    RevocationSource s = (RevocationSource)info(check(m, fromLdap), fromLdap).getRevocationSources().get(0);
    assertEquals(ldapUrl, s.getUri());
  }

  @Test
  void preferredOrderAndFallback() throws Exception {
    // OCSP says good, the CRL says revoked: the preferred service decides
    X509Certificate both = ee("Both", ocspUrl, crlUrl), down = ee("Down", deadUrl, crlUrl);
    interCrl = crl(inter, PAST, CRLReason.superseded, both, down).getEncoded();
    // With OCSP first, its good answer decides and the CRL's revocation is never applied.
    assertTrue(check(module(config(), new RevocationProfile("SHA", new String[] { "ocsp", "crl" })), both).isCertificateValid());
    // With the CRL first, its revocation decides.
    revoked(check(module(config(), new RevocationProfile("SHA", new String[] { "crl", "ocsp" })), both), "superseded");
    // the responder is down: the CRL is asked
    revoked(check(module(config(), new RevocationProfile()), down), "superseded");
  }

  @Test
  void unreachableServer() throws Exception {
    PKIModule m = module(config(), new RevocationProfile());
    // The only service named is refused, so the result is ServiceUnavailable.
    assertEquals("ServiceUnavailable", reason(check(m, ee("DownOnly", deadUrl, null))));
    // a CRL in another issuer's name is not taken
    interCrl = rootCrl.getEncoded();
    assertEquals("Unspecified", reason(check(m, ee("Foreign", null, crlUrl))));
  }

  @Test
  void timeouts() throws Exception {
    DefaultPKIConfiguration config = config();
    // Connecting succeeds through the backlog, so the 300 read timeout is what ends each wait.
    config.setConnectTimeout(2000);
    config.setReadTimeout(300);
    String at = "127.0.0.1:" + silent.getLocalPort();
    // Both the OCSP url and the LDAP CRL url point at the silent socket, so both services time
    // out.
    X509Certificate cert = ee("Slow", "http://" + at + "/ocsp", "ldap://" + at + "/cn=Inter,o=Rev");
    PKIModule m = module(config, new RevocationProfile());
    // The preemptive 10-second limit fails the test if a timeout is not applied, instead of
    // letting it hang.
    assertEquals("ServiceUnavailable", assertTimeoutPreemptively(Duration.ofSeconds(10), () -> reason(check(m, cert))));
  }

  @Test
  void maxRevocationAge() throws Exception {
    X509Certificate cert = ee("Aged", null, crlUrl);
    interCrl = crl(inter, PAST, 0).getEncoded();
    RevocationProfile rp = new RevocationProfile();
    // With a limit of 1 for this url, a 5 ms pause is enough to make the cached CRL too old.
    rp.setMaxRevocationAge(crlUrl, 1);
    PKIModule m = module(config(), rp);
    int hits = CRL_HITS.get();
    check(m, cert);
    Thread.sleep(5);
    assertTrue(check(m, cert).isCertificateValid());
    // Two fetches for two validations show that the CRL was fetched again, not reused.
    assertEquals(hits + 2, CRL_HITS.get());
  }

  @Test
  void indirectRevocationTrustStore() throws Exception {
    // the responder belongs to another hierarchy, trusted for revocation data only
    TestCerts ocspRoot = TestCerts.root("CN=OCSP Root,O=Rev");
    // The responder belongs to the other hierarchy and carries the OCSP no-check extension.
    TestCerts responder = ocspRoot.issue("CN=Responder,O=Rev", false,
      new Extension(OCSPObjectIdentifiers.id_pkix_ocsp_nocheck, false, DERNull.INSTANCE.getEncoded()));
    X509Certificate cert = ee("Indirect", null, null);
    // A good response for cert with a SHA-1 CertID, made outside the responder function and signed
    // with the responder's key.
    OCSPResponse resp = RevocationTest.sign(RevocationTest.responses(new RespID(responder.name()), inter, "SHA-1",
      cert, CertificateStatus.GOOD), responder.keys.getPrivate(), responder.cert);
    PKIProfile profile = new PKIProfile(new TrustStoreProfile(new X509Certificate[] { root.cert }),
      new ValidationProfile(true), new RevocationProfile(), 0, false);
    // The responder's chain does not reach root, so without another trust store the response is
    // not accepted.
    assertEquals("Unspecified", reason(check(module(config(), profile), cert, resp)));
    // The indirect trust store is used for revocation data only; with ocspRoot in it, the
    // responder's certificate chains and the good answer counts.
    profile.setIndirectRevocationTrustStoreProfile(new TrustStoreProfile(new X509Certificate[] { ocspRoot.cert }));
    assertTrue(check(module(config(), profile), cert, resp).isCertificateValid());
  }
}
