/*
 * Tests what a DefaultPKIConfiguration looks like through the RevocationConfiguration of the
 * configured PKIFactory: CRL retention intervals, alternative CRL and OCSP distribution points,
 * and archive flags. It also tests how RevocationTrustProfileImpl finds an issuer certificate by
 * key hash plus issuer name and serial. Each test builds its certificates with TestCerts and a
 * configuration from PKIModuleTest.config, and configures the shared factory singleton again.
 */
package iaik.pki;

import static org.junit.jupiter.api.Assertions.*;

import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Name;
import iaik.pki.revocation.CRLDistributionPointImpl;
import iaik.pki.revocation.OCSPDistributionPointImpl;
import iaik.pki.revocation.RevocationConfiguration;
import iaik.pki.store.revocation.archive.ArchiveParameters;
import iaik.x509.X509Certificate;
import iaik.x509.ocsp.CertID;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.cert.CertificateFactory;
import java.util.Set;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.*;
import org.junit.jupiter.api.Test;

/**
 * DefaultPKIConfiguration as read through the PKIFactory, and the issuer lookup by key identifier.
 */
public class DefaultPKIConfigurationTest {

  /**
   * Configures the shared factory and reads its revocation configuration back, so the assertions
   * check what the factory derived, not the config object itself.
   */
  static RevocationConfiguration configured(DefaultPKIConfiguration config) throws Exception {
    PKIFactory.getInstance().configure(config, PKIModuleTest.TID);
    return PKIFactory.getInstance().getPKIConfiguration().getRevocationConfiguration();
  }

  /**
   * Re-parses the iaik certificate from its encoding with the JDK's X.509 factory, giving an
   * equivalent certificate of another class.
   */
  static java.security.cert.X509Certificate jdk(X509Certificate cert) throws Exception {
    return (java.security.cert.X509Certificate)CertificateFactory.getInstance("X.509")
      .generateCertificate(new ByteArrayInputStream(cert.getEncoded()));
  }

  @Test
  void crlRetentionIntervals() throws Exception {
    TestCerts root = TestCerts.root("CN=Root,O=Test");
    TestCerts ee = root.issue("CN=EE", false);
    // A distribution point with a URI and a cRLIssuer name makes the CRL indirect, issued by
    // CN=CRL Issuer rather than by the certificate's issuer.
    DistributionPoint indirect = new DistributionPoint(new DistributionPointName(new GeneralNames(
      new GeneralName(GeneralName.uniformResourceIdentifier, "http://crl.test/a.crl"))), null,
      new GeneralNames(new GeneralName(new X500Name("CN=CRL Issuer"))));
    TestCerts ee2 = root.issue("CN=EE2", false, TestCerts.ext(Extension.cRLDistributionPoints, false,
      new CRLDistPoint(new DistributionPoint[] { indirect })));
    DefaultPKIConfiguration config = PKIModuleTest.config();
    // a certificate of the JDK provider, not an iaik one
    config.addCrlRetentionInterval(jdk(ee.cert), Integer.valueOf(7), PKIModuleTest.TID);
    // The interval added through ee2 is expected under the CRL issuer name of its distribution
    // point, as the second assertion below shows.
    config.addCrlRetentionInterval(ee2.cert, Integer.valueOf(3), PKIModuleTest.TID);
    config.addCrlRetentionInterval("CN=Other", Integer.valueOf(5), PKIModuleTest.TID);
    RevocationConfiguration rc = configured(config);
    // Looked up by ee's issuer name, which is root's subject, as getName renders it.
    assertEquals(Integer.valueOf(7), rc.getCrlRetentionInterval(ee.cert.getIssuerX500Principal().getName()));
    assertEquals(Integer.valueOf(3), rc.getCrlRetentionInterval("CN=CRL Issuer"));
    // The lowercase lookup is expected to find the interval added as "CN=Other".
    assertEquals(Integer.valueOf(5), rc.getCrlRetentionInterval("cn=other"));
    // A name that was never configured gives null.
    assertNull(rc.getCrlRetentionInterval("CN=Unknown"));
  }

  @Test
  void alternativeDistributionPoints() throws Exception {
    TestCerts root = TestCerts.root("CN=Root,O=Test");
    TestCerts ca = root.issue("CN=CA", true);
    TestCerts ee = ca.issue("CN=EE", false);
    DefaultPKIConfiguration config = PKIModuleTest.config();
    // The CRL point is keyed by the CA certificate and the OCSP point by ee's issuer name, which
    // is the CA's subject, so both apply when ee is checked against ca.
    config.addCrlDistributionPoint(ca.cert, "http://crl.test/ca.crl");
    config.addOCSPDistributionPoint((Name)ee.cert.getIssuerDN(), "http://ocsp.test/");
    Set dps = configured(config).getAlternativeDistributionPoints(jdk(ee.cert), ca.cert, TestCerts.NOW);
    // The CRL point is expected as one built with -1, the URL and the CA's subject name; set
    // equality relies on the equals of both point classes.
    assertEquals(Set.of(new CRLDistributionPointImpl(-1, "http://crl.test/ca.crl", (Name)ca.cert.getSubjectDN()),
      new OCSPDistributionPointImpl("http://ocsp.test/")), dps);
    // Asks config directly: root matches neither configured key, so no point is returned.
    assertTrue(config.getAlternativeDistributionPoints(root.cert, root.cert, TestCerts.NOW).isEmpty());
  }

  @Test
  void archiveFlags() throws Exception {
    DefaultPKIConfiguration config = PKIModuleTest.config();
    // Archiving is switched on for this one type and URL pair only.
    config.setArchiveRevocationInfo("crl", "http://crl.test/a.crl");
    RevocationConfiguration rc = configured(config);
    assertTrue(rc.archiveRevocationInfo("crl", "http://crl.test/a.crl"));
    assertFalse(rc.archiveRevocationInfo("ocsp", "http://crl.test/a.crl"));
    // No archive has been set yet.
    assertNull(config.getArchiveConfiguration());
    config.setArchive("file", new ArchiveParameters() { });
    // The factory's configuration is expected to see this later change to config.
    assertEquals("file", PKIFactory.getInstance().getPKIConfiguration().getArchiveConfiguration().getType());
    config.setDoArchiveAll(true);
    // The revocation configuration obtained earlier is expected to reflect setDoArchiveAll, so any
    // type and URL now archive.
    assertTrue(rc.archiveRevocationInfo("ocsp", "http://other.test/"));
  }

  @Test
  void issuerCertificateByKeyHashAndIssuerSerial() throws Exception {
    TestCerts root = TestCerts.root("CN=Root,O=Test");
    TestCerts ca = root.issue("CN=CA", true);
    PKIModule module = PKIModuleTest.module(root.cert);
    // A trust profile for the CA certificate, built from its cert info and public key, with a
    // module that trusts root.
    RevocationTrustProfileImpl rtp = new RevocationTrustProfileImpl(PKIFactory.getInstance().getCertInfoStore()
      .createCertInfo(ca.cert, false, PKIModuleTest.TID), ca.cert.getPublicKey(), module);
    // The SHA-1 issuer key hash over the CA's public key, computed as an OCSP CertID does.
    byte[] keyHash = CertID.calculateIssuerKeyHash(ca.cert.getPublicKey(), AlgorithmID.sha1);
    // the issuer certificate is named by its own issuer and serial number
    GeneralNames caIssuer = new GeneralNames(new GeneralName(root.name()));
    // The matching hash plus root's name and the CA's serial returns exactly the CA certificate.
    assertArrayEquals(new X509Certificate[] { ca.cert }, rtp.getIssuerCertificate(keyHash, aki(caIssuer, ca.cert.getSerialNumber()),
      TestCerts.NOW, PKIModuleTest.TID));
    // The same hash with serial 10 finds nothing.
    assertEquals(0, rtp.getIssuerCertificate(keyHash, aki(caIssuer, BigInteger.TEN), TestCerts.NOW, PKIModuleTest.TID).length);
  }

  static iaik.x509.extensions.AuthorityKeyIdentifier aki(GeneralNames issuer, BigInteger serial) {
    // Builds a BouncyCastle AuthorityKeyIdentifier holding only an issuer and a serial, with no
    // key id, and rewraps its ASN.1 form as the iaik extension type.
    return new iaik.x509.extensions.AuthorityKeyIdentifier(new AuthorityKeyIdentifier(issuer, serial).toASN1Primitive());
  }
}
