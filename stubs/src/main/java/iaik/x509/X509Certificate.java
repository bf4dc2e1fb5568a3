// Stand-in for the toolkit's X509Certificate; delegates to the JDK's certificate parser,
// returns Name for the issuer/subject DN and parses extensions with BouncyCastle.
package iaik.x509;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.*;
import java.security.cert.*;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

public class X509Certificate extends java.security.cert.X509Certificate {
  private final java.security.cert.X509Certificate cert;

  public X509Certificate(byte[] encoded) throws CertificateException {
    cert = (java.security.cert.X509Certificate)CertificateFactory.getInstance("X.509")
      .generateCertificate(new ByteArrayInputStream(encoded));
  }

  public V3Extension getExtension(ObjectID oid) throws X509ExtensionInitException {
    return V3Extension.create(oid.getID(), cert.getExtensionValue(oid.getID()), cert.getCriticalExtensionOIDs());
  }

  public byte[] getFingerprintSHA() {
    try {
      return MessageDigest.getInstance("SHA-1").digest(cert.getEncoded());
    } catch (GeneralSecurityException ex) {
      throw new IllegalStateException(ex);
    }
  }

  public Principal getIssuerDN() { return new Name(cert.getIssuerX500Principal().getEncoded()); }
  public Principal getSubjectDN() { return new Name(cert.getSubjectX500Principal().getEncoded()); }
  public X500Principal getIssuerX500Principal() { return cert.getIssuerX500Principal(); }
  public X500Principal getSubjectX500Principal() { return cert.getSubjectX500Principal(); }
  public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException { cert.checkValidity(); }
  public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException { cert.checkValidity(date); }
  public int getVersion() { return cert.getVersion(); }
  public BigInteger getSerialNumber() { return cert.getSerialNumber(); }
  public Date getNotBefore() { return cert.getNotBefore(); }
  public Date getNotAfter() { return cert.getNotAfter(); }
  public byte[] getTBSCertificate() throws CertificateEncodingException { return cert.getTBSCertificate(); }
  public byte[] getSignature() { return cert.getSignature(); }
  public String getSigAlgName() { return cert.getSigAlgName(); }
  public String getSigAlgOID() { return cert.getSigAlgOID(); }
  public byte[] getSigAlgParams() { return cert.getSigAlgParams(); }
  public boolean[] getIssuerUniqueID() { return cert.getIssuerUniqueID(); }
  public boolean[] getSubjectUniqueID() { return cert.getSubjectUniqueID(); }
  public boolean[] getKeyUsage() { return cert.getKeyUsage(); }
  public List<String> getExtendedKeyUsage() throws CertificateParsingException { return cert.getExtendedKeyUsage(); }
  public int getBasicConstraints() { return cert.getBasicConstraints(); }
  public Collection<List<?>> getSubjectAlternativeNames() throws CertificateParsingException { return cert.getSubjectAlternativeNames(); }
  public byte[] getEncoded() throws CertificateEncodingException { return cert.getEncoded(); }
  public PublicKey getPublicKey() { return cert.getPublicKey(); }
  public boolean hasUnsupportedCriticalExtension() { return cert.hasUnsupportedCriticalExtension(); }
  public Set<String> getCriticalExtensionOIDs() { return cert.getCriticalExtensionOIDs(); }
  public Set<String> getNonCriticalExtensionOIDs() { return cert.getNonCriticalExtensionOIDs(); }
  public byte[] getExtensionValue(String oid) { return cert.getExtensionValue(oid); }
  public String toString() { return cert.toString(); }

  public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException,
      InvalidKeyException, NoSuchProviderException, SignatureException {
    cert.verify(key);
  }

  public void verify(PublicKey key, String provider) throws CertificateException, NoSuchAlgorithmException,
      InvalidKeyException, NoSuchProviderException, SignatureException {
    cert.verify(key, provider);
  }

  // equal by encoding, to any X.509 certificate
  public boolean equals(Object o) {
    try {
      return o instanceof java.security.cert.X509Certificate
        && Arrays.equals(cert.getEncoded(), ((java.security.cert.X509Certificate)o).getEncoded());
    } catch (CertificateEncodingException ex) {
      return false;
    }
  }

  public int hashCode() {
    return cert.hashCode();
  }
}
