// Stand-in for the toolkit's X509CRL; delegates to the JDK's CRL parser, returns Name for the
// issuer DN and parses extensions with BouncyCastle.
package iaik.x509;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.*;
import java.security.cert.*;
import java.util.Arrays;
import java.util.Date;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

public class X509CRL extends java.security.cert.X509CRL {
  private final java.security.cert.X509CRL crl;

  public X509CRL(byte[] encoded) throws CRLException {
    try {
      crl = (java.security.cert.X509CRL)CertificateFactory.getInstance("X.509")
        .generateCRL(new ByteArrayInputStream(encoded));
    } catch (CertificateException ex) {
      throw new CRLException(ex);
    }
  }

  public V3Extension getExtension(ObjectID oid) throws X509ExtensionInitException {
    return V3Extension.create(oid.getID(), crl.getExtensionValue(oid.getID()), crl.getCriticalExtensionOIDs());
  }

  public Principal getIssuerDN() { return new Name(crl.getIssuerX500Principal().getEncoded()); }
  public X500Principal getIssuerX500Principal() { return crl.getIssuerX500Principal(); }
  public byte[] getEncoded() throws CRLException { return crl.getEncoded(); }
  public int getVersion() { return crl.getVersion(); }
  public Date getThisUpdate() { return crl.getThisUpdate(); }
  public Date getNextUpdate() { return crl.getNextUpdate(); }
  public X509CRLEntry getRevokedCertificate(BigInteger serial) { return crl.getRevokedCertificate(serial); }
  public Set<? extends X509CRLEntry> getRevokedCertificates() { return crl.getRevokedCertificates(); }
  public byte[] getTBSCertList() throws CRLException { return crl.getTBSCertList(); }
  public byte[] getSignature() { return crl.getSignature(); }
  public String getSigAlgName() { return crl.getSigAlgName(); }
  public String getSigAlgOID() { return crl.getSigAlgOID(); }
  public byte[] getSigAlgParams() { return crl.getSigAlgParams(); }
  public boolean isRevoked(java.security.cert.Certificate cert) { return crl.isRevoked(cert); }
  public boolean hasUnsupportedCriticalExtension() { return crl.hasUnsupportedCriticalExtension(); }
  public Set<String> getCriticalExtensionOIDs() { return crl.getCriticalExtensionOIDs(); }
  public Set<String> getNonCriticalExtensionOIDs() { return crl.getNonCriticalExtensionOIDs(); }
  public byte[] getExtensionValue(String oid) { return crl.getExtensionValue(oid); }
  public String toString() { return crl.toString(); }

  public void verify(PublicKey key) throws CRLException, NoSuchAlgorithmException,
      InvalidKeyException, NoSuchProviderException, SignatureException {
    crl.verify(key);
  }

  public void verify(PublicKey key, String provider) throws CRLException, NoSuchAlgorithmException,
      InvalidKeyException, NoSuchProviderException, SignatureException {
    crl.verify(key, provider);
  }

  // equal by encoding, to any X.509 CRL
  public boolean equals(Object o) {
    try {
      return o instanceof java.security.cert.X509CRL
        && Arrays.equals(crl.getEncoded(), ((java.security.cert.X509CRL)o).getEncoded());
    } catch (CRLException ex) {
      return false;
    }
  }

  public int hashCode() {
    return crl.hashCode();
  }
}
