/*
 * Exercises PKIModule path building and validation as obtained from PKIFactory. Certificates are
 * built once: a root, an intermediate CA and an end entity. Modules trust chosen certificates, and
 * the tests check valid paths, failure reasons, key usage, issuers fetched through authority
 * information access, and certificates kept in the configured cert store. config and module are
 * also used by DefaultPKIConfigurationTest, and each module call reconfigures the shared factory
 * singleton before creating a module.
 */
package iaik.pki;

import static org.junit.jupiter.api.Assertions.*;

import iaik.logging.TransactionId;
import iaik.logging.impl.TransactionIdImpl;
import iaik.pki.pathvalidation.ValidationProfile;
import iaik.pki.pathvalidation.ValidationResultInvalid;
import iaik.pki.pathvalidation.ValidationResultValid;
import iaik.pki.store.certstore.CertStoreParameters;
import iaik.pki.store.truststore.TrustStoreProfile;
import iaik.x509.X509Certificate;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs of the PKI module, through PKIFactory.
 */
public class PKIModuleTest {

  /**
   * One transaction id used by every call.
   */
  static final TransactionId TID = new TransactionIdImpl("test");
  /**
   * Created once for the class: root issues inter as a CA, and inter issues ee as an end entity.
   */
  static TestCerts root, inter, ee;

  @BeforeAll
  static void certs() throws Exception {
    root = TestCerts.root("CN=Root,O=Test");
    inter = root.issue("CN=Inter,O=Test", true);
    ee = inter.issue("CN=EE,O=Test", false);
  }

  public static DefaultPKIConfiguration config() {
    // A single writable cert store named "default", of type "memory"; passing true instead makes
    // it read only.
    return new DefaultPKIConfiguration(new CertStoreParameters[] {
      new GenericCertStoreParameters("default", false, "memory") });
  }

  /** a module (revocation checking off) trusting the given certificates */
  static PKIModule module(DefaultPKIConfiguration config, int autoAdd, boolean aia, ValidationProfile vp,
      X509Certificate... trusted) throws Exception {
    PKIFactory.getInstance().configure(config, TID);
    // The tests pass autoAdd 1 to keep found certificates in the cert store, and aia true to fetch
    // issuers from authority information access URIs.
    return PKIFactory.getInstance().getPKIModule(
      new PKIProfile(new TrustStoreProfile(trusted), vp, null, autoAdd, aia));
  }

  static PKIModule module(X509Certificate... trusted) throws Exception {
    // Defaults: a fresh configuration, autoAdd 0 and no AIA fetching.
    return module(config(), 0, false, new ValidationProfile(false), trusted);
  }

  static String reason(PKIResult r) {
    // Only for results that carry an invalid validation result; on any other result the cast or
    // the null check fails.
    return ((ValidationResultInvalid)r.getValidationResult()).getFailedReason();
  }

  @Test
  void validateCertificateBuildsAndValidatesThePath() throws Exception {
    PKIModule m = module(root.cert);
    // inter is supplied as an extra certificate, and the path is built from ee up to the trusted
    // root.
    PKIResult r = m.validateCertificate(TestCerts.NOW, ee.cert, new X509Certificate[] { inter.cert }, null, TID);
    assertTrue(r.isCertificateValid());
    // The chain is listed end entity first and trust anchor last.
    assertEquals(Arrays.asList(ee.cert, inter.cert, root.cert),
      ((ValidationResultValid)r.getValidationResult()).getCertificateChain());
    // The longer overload, with its further null and false arguments, is expected to give the same
    // outcome.
    r = m.validateCertificate(TestCerts.NOW, ee.cert, new X509Certificate[] { inter.cert }, null, null, false, null, TID);
    assertTrue(r.isCertificateValid());
  }

  @Test
  void validateCertificateRejectsBadPaths() throws Exception {
    X509Certificate[] extra = { inter.cert };
    // expired end entity
    TestCerts old = inter.issue("CN=Old,O=Test", false, TestCerts.days(-9), TestCerts.days(-1));
    PKIResult r = module(root.cert).validateCertificate(TestCerts.NOW, old.cert, extra, null, TID);
    assertFalse(r.isCertificateValid());
    // A validity period that ended before NOW is reported as CERTIFICATE EXPIRED.
    assertEquals("CERTIFICATE EXPIRED", reason(r));
    // untrusted root
    TestCerts other = TestCerts.root("CN=Other");
    r = module(other.cert).validateCertificate(TestCerts.NOW, ee.cert, new X509Certificate[] { inter.cert, root.cert }, null, TID);
    assertFalse(r.isCertificateValid());
    // Without a path to a trusted anchor, the result carries no validation result at all.
    assertNull(r.getValidationResult());
    // missing intermediate
    r = module(root.cert).validateCertificate(TestCerts.NOW, ee.cert, null, null, TID);
    assertFalse(r.isCertificateValid());
    // signed by a key other than the issuer's
    X509Certificate forged = TestCerts.make("CN=Forged,O=Test", ee.keys, inter, TestCerts.keyPair(), false,
      TestCerts.days(-1), TestCerts.days(9));
    r = module(root.cert).validateCertificate(TestCerts.NOW, forged, extra, null, TID);
    assertFalse(r.isCertificateValid());
    // A signature that does not verify with the issuer's key is reported as CHAINING.
    assertEquals("CHAINING", reason(r));
  }

  @Test
  void validateCertificateChainChecksTheGivenChain() throws Exception {
    X509Certificate[] chain = { ee.cert, inter.cert, root.cert };
    PKIModule m = module(root.cert);
    // The chain ends at the trusted root, and true demands that its last certificate be trusted.
    assertTrue(m.validateCertificateChain(TestCerts.NOW, true, chain, null, TID).isCertificateValid());
    assertTrue(m.validateCertificateChain(TestCerts.NOW, false, chain, null, null, null, false, null, TID).isCertificateValid());
    // a trusted root is required but the last certificate is not trusted
    PKIResult r = m.validateCertificateChain(TestCerts.NOW, true, new X509Certificate[] { ee.cert, inter.cert }, null, TID);
    assertFalse(r.isCertificateValid());
    // As with an untrusted root during path building, no validation result is produced.
    assertNull(r.getValidationResult());
    // without that requirement the last certificate is the anchor
    assertTrue(m.validateCertificateChain(TestCerts.NOW, false, new X509Certificate[] { ee.cert, inter.cert }, null, TID)
      .isCertificateValid());
    // issuer out of order
    r = m.validateCertificateChain(TestCerts.NOW, false, new X509Certificate[] { ee.cert, root.cert }, null, TID);
    // ee followed directly by root, which did not issue it, fails with CHAINING.
    assertEquals("CHAINING", reason(r));
  }

  @Test
  void endEntityKeyUsage() throws Exception {
    PKIModule m = module(root.cert);
    X509Certificate[] extra = { inter.cert };
    // Nine flags, one for each X.509 key usage bit, digitalSignature at index 0 and
    // keyEncipherment at index 2.
    boolean[] ku = new boolean[9];
    ku[0] = true; // digitalSignature, present
    assertTrue(m.validateCertificate(TestCerts.NOW, ee.cert, extra, ku, TID).isCertificateValid());
    ku[2] = true; // keyEncipherment, absent
    PKIResult r = m.validateCertificate(TestCerts.NOW, ee.cert, extra, ku, TID);
    assertFalse(r.isCertificateValid());
    // The key usage failure is reported separately from the path's validity.
    assertFalse(r.isKeyUsageValid());
    // An array of length eight is rejected with a PKIException instead of an invalid result.
    assertThrows(PKIException.class, () -> m.validateCertificate(TestCerts.NOW, ee.cert, extra, new boolean[8], TID));
  }

  @Test
  void additionalInfoFromPathConstructionReachesTheResult(@TempDir File dir) throws Exception {
    File interFile = new File(dir, "inter.der");
    Files.write(interFile.toPath(), inter.cert.getEncoded());
    // Two caIssuers URIs: the first names a file that does not exist, and the second holds inter's
    // DER encoding.
    AuthorityInformationAccess aia = new AuthorityInformationAccess(new AccessDescription[] {
      new AccessDescription(AccessDescription.id_ad_caIssuers, new GeneralName(GeneralName.uniformResourceIdentifier,
        new File(dir, "missing.der").toURI().toString())),
      new AccessDescription(AccessDescription.id_ad_caIssuers, new GeneralName(GeneralName.uniformResourceIdentifier,
        interFile.toURI().toString())) });
    TestCerts aiaEe = inter.issue("CN=AIA,O=Test", false, new Extension(Extension.authorityInfoAccess, false, aia.getEncoded()));
    // aia true lets the module fetch ee's missing issuer from those URIs.
    PKIModule m = module(config(), 0, true, new ValidationProfile(false), root.cert);
    PKIResult r = m.validateCertificate(TestCerts.NOW, aiaEe.cert, null, null, TID);
    assertTrue(r.isCertificateValid());
    List info = ((ValidationResultValid)r.getValidationResult()).getAdditionalInfoList();
    // The failed fetch of missing.der is recorded as one IOException in the additional info, while
    // validation still succeeds through the second URI.
    assertEquals(1, info.size());
    assertTrue(info.get(0) instanceof java.io.IOException);
    // The chain is ee, inter and root.
    assertEquals(3, ((ValidationResultValid)r.getValidationResult()).getCertificateChain().size());
  }

  @Test
  void configuredCertStoreKeepsCertificatesBetweenCalls() throws Exception {
    // autoAdd 1 with the writable memory store.
    PKIModule m = module(config(), 1, false, new ValidationProfile(false), root.cert);
    assertTrue(m.validateCertificate(TestCerts.NOW, ee.cert, new X509Certificate[] { inter.cert }, null, TID).isCertificateValid());
    // The second call passes no extra certificates and still succeeds, so inter was kept from the
    // first call.
    assertTrue(m.validateCertificate(TestCerts.NOW, ee.cert, null, null, TID).isCertificateValid());
    // a read only default store cannot take the certificates
    DefaultPKIConfiguration ro = new DefaultPKIConfiguration(new CertStoreParameters[] {
      new GenericCertStoreParameters("ro", true, "memory") });
    PKIModule m2 = module(ro, 1, false, new ValidationProfile(false), root.cert);
    // The same store type marked read only cannot take the certificates, and this surfaces as a
    // PKIException.
    assertThrows(PKIException.class, () -> m2.validateCertificate(TestCerts.NOW, ee.cert, null, null, TID));
  }
}
