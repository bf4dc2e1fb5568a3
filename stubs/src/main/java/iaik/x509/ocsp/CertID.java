// Stand-in for the toolkit's OCSP CertID; wraps BouncyCastle's ASN.1 CertID, hashes with the JDK.
package iaik.x509.ocsp;

import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Name;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.Objects;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

public class CertID {
  protected final org.bouncycastle.asn1.ocsp.CertID id;

  public CertID(org.bouncycastle.asn1.ocsp.CertID id) {
    this.id = id;
  }

  public CertID(AlgorithmID hashAlg, Name issuer, PublicKey issuerKey, BigInteger serial)
      throws NoSuchAlgorithmException {
    this(new org.bouncycastle.asn1.ocsp.CertID(hashAlg.toASN1(),
      new DEROctetString(MessageDigest.getInstance(hashAlg.getJcaName()).digest(issuer.getEncoded())),
      new DEROctetString(calculateIssuerKeyHash(issuerKey, hashAlg)), new ASN1Integer(serial)));
  }

  // hash over the subjectPublicKey bits of the key
  public static byte[] calculateIssuerKeyHash(PublicKey key, AlgorithmID hashAlg) throws NoSuchAlgorithmException {
    return MessageDigest.getInstance(hashAlg.getJcaName())
      .digest(SubjectPublicKeyInfo.getInstance(key.getEncoded()).getPublicKeyData().getBytes());
  }

  public AlgorithmID getHashAlgorithm() {
    return new AlgorithmID(id.getHashAlgorithm());
  }

  public byte[] getIssuerNameHash() {
    return id.getIssuerNameHash().getOctets();
  }

  public byte[] getIssuerKeyHash() {
    return id.getIssuerKeyHash().getOctets();
  }

  public BigInteger getSerialNumber() {
    return id.getSerialNumber().getValue();
  }

  public boolean equals(Object o) {
    if (!(o instanceof CertID)) {
      return false;
    }
    CertID c = (CertID)o;
    return getHashAlgorithm().equals(c.getHashAlgorithm()) && Arrays.equals(getIssuerNameHash(), c.getIssuerNameHash())
      && Arrays.equals(getIssuerKeyHash(), c.getIssuerKeyHash()) && getSerialNumber().equals(c.getSerialNumber());
  }

  public int hashCode() {
    return Objects.hash(getSerialNumber(), Arrays.hashCode(getIssuerKeyHash()));
  }
}
