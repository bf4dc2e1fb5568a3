/*
 * Makes test certificates with BouncyCastle: EC P-256 key pairs, certificates signed with
 * SHA256withECDSA, then re-parsed into iaik X509Certificate objects. root makes a self-signed CA
 * certificate and issue signs a new certificate with this object's key, so chains grow one link
 * per call. Every date comes from days and is relative to the single instant NOW. Serial numbers
 * come from a shared counter, so every certificate of a run gets its own serial.
 */
package iaik.pki;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Test helper: a key pair with its certificate, made with BouncyCastle.
 */
public class TestCerts {

  /**
   * The number of milliseconds in a day, which days uses to shift NOW.
   */
  static final long DAY = 86400000L;
  /**
   * NOW is fixed once, when the class loads, so every validity period and every validation date in
   * the tests refer to the same instant.
   */
  public static final Date NOW = new Date();
  /**
   * The counter starts at the current time in milliseconds and is incremented for each
   * certificate, so serials do not repeat within a run.
   */
  static final AtomicLong SERIAL = new AtomicLong(System.currentTimeMillis());

  public final KeyPair keys;
  public final iaik.x509.X509Certificate cert;

  TestCerts(KeyPair keys, iaik.x509.X509Certificate cert) {
    this.keys = keys;
    this.cert = cert;
  }

  static KeyPair keyPair() throws Exception {
    KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
    gen.initialize(new ECGenParameterSpec("secp256r1"));
    return gen.generateKeyPair();
  }

  public static Date days(int n) {
    // n is widened to long before the multiplication, so large offsets do not overflow; for
    // example days(-10) is NOW minus 864000000 ms.
    return new Date(NOW.getTime() + n * DAY);
  }

  public X500Name name() {
    // The subject is re-read from its encoding, so an issuer name taken from here keeps the same
    // encoding as the subject of the issuing certificate and the names match when chaining.
    return X500Name.getInstance(cert.getSubjectX500Principal().getEncoded());
  }

  public static ContentSigner signer(PrivateKey key) throws Exception {
    return new JcaContentSignerBuilder("SHA256withECDSA").build(key);
  }

  /** a self-signed CA certificate */
  public static TestCerts root(String dn, Extension... ext) throws Exception {
    KeyPair kp = keyPair();
    // The subject key pair also signs, and no issuer is given, so the certificate is self-signed,
    // valid from 30 days ago to 365 days ahead, with the CA defaults.
    return new TestCerts(kp, make(dn, kp, null, kp, true, days(-30), days(365), ext));
  }

  /** a certificate issued by this one, valid from 10 days ago for a year */
  public TestCerts issue(String dn, boolean ca, Extension... ext) throws Exception {
    return issue(dn, ca, days(-10), days(365), ext);
  }

  public TestCerts issue(String dn, boolean ca, Date from, Date to, Extension... ext) throws Exception {
    KeyPair kp = keyPair();
    // The new certificate is signed with this object's private key and names this certificate's
    // subject as its issuer.
    return new TestCerts(kp, make(dn, kp, this, keys, ca, from, to, ext));
  }

  /**
   * Makes a certificate with basic constraints, key usage, key identifiers (AKI only if issued by
   * another) and the given extensions, which replace defaults of the same OID.
   */
  static iaik.x509.X509Certificate make(String dn, KeyPair subject, TestCerts issuer, KeyPair signer,
      boolean ca, Date from, Date to, Extension... ext) throws Exception {
    // With no issuer, the issuer name is the subject's own name, which makes the certificate
    // self-issued.
    X500Name issuerName = issuer == null ? new X500Name(dn) : issuer.name();
    X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(issuerName,
      BigInteger.valueOf(SERIAL.incrementAndGet()), from, to, new X500Name(dn), subject.getPublic());
    JcaX509ExtensionUtils u = new JcaX509ExtensionUtils();
    // The given extensions go in first; addDefault then skips any OID already present, so a given
    // extension replaces the default of the same OID instead of being added twice.
    for (Extension e : ext) {
      b.addExtension(e);
    }
    addDefault(b, Extension.basicConstraints, true, new BasicConstraints(ca));
    // A CA gets keyCertSign and cRLSign by default, any other certificate gets digitalSignature
    // and nonRepudiation.
    addDefault(b, Extension.keyUsage, true, new KeyUsage(ca ? KeyUsage.keyCertSign | KeyUsage.cRLSign
      : KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
    addDefault(b, Extension.subjectKeyIdentifier, false, u.createSubjectKeyIdentifier(subject.getPublic()));
    if (issuer != null) {
      // The authority key identifier is derived from the issuer's public key; root has no issuer
      // and gets none.
      addDefault(b, Extension.authorityKeyIdentifier, false, u.createAuthorityKeyIdentifier(issuer.keys.getPublic()));
    }
    // The signer's private key signs the certificate. For root this is the subject's own key; for
    // issue it is the issuer's key.
    byte[] der = b.build(signer(signer.getPrivate())).getEncoded();
    return new iaik.x509.X509Certificate(der);
  }

  /** an extension for the builders above */
  public static Extension ext(org.bouncycastle.asn1.ASN1ObjectIdentifier oid, boolean critical,
      org.bouncycastle.asn1.ASN1Encodable value) throws Exception {
    // Wraps the encoded value as the extension value with the given OID and critical flag, for use
    // by the builders above.
    return new Extension(oid, critical, value.toASN1Primitive().getEncoded());
  }

  private static void addDefault(X509v3CertificateBuilder b, org.bouncycastle.asn1.ASN1ObjectIdentifier oid,
      boolean critical, org.bouncycastle.asn1.ASN1Encodable value) throws Exception {
    if (!b.hasExtension(oid)) {
      b.addExtension(oid, critical, value);
    }
  }
}
