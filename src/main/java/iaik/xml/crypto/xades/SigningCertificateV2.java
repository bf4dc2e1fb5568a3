package iaik.xml.crypto.xades;

import java.security.cert.X509Certificate;

import javax.xml.crypto.XMLStructure;

/**
 * The xades:SigningCertificateV2 property: digests of the signing certificate and its chain.
 */
public interface SigningCertificateV2 extends XMLStructure {

  /** If the first xades:Cert holds the digest of the certificate. */
  boolean references(X509Certificate certificate);
}
