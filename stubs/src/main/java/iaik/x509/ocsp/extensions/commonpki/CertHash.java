// Stand-in for the toolkit's Common PKI CertHash OCSP extension; parsed by BouncyCastle, the
// certificate digest taken with the JDK.
package iaik.x509.ocsp.extensions.commonpki;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.x509.V3Extension;

import java.security.MessageDigest;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.isismtt.ISISMTTObjectIdentifiers;

public class CertHash extends V3Extension {
  public static final ObjectID oid = new ObjectID(ISISMTTObjectIdentifiers.id_isismtt_at_certHash.getId(), "CertHash");
  private final org.bouncycastle.asn1.isismtt.ocsp.CertHash hash;

  public CertHash(ASN1Primitive v) {
    super(v);
    hash = org.bouncycastle.asn1.isismtt.ocsp.CertHash.getInstance(v);
  }

  // whether the hash is the digest of the certificate's encoding
  public boolean identifiesCert(X509Certificate cert) throws Exception {
    String alg = new AlgorithmID(hash.getHashAlgorithm()).getJcaName();
    return MessageDigest.isEqual(hash.getCertificateHash(), MessageDigest.getInstance(alg).digest(cert.getEncoded()));
  }
}
