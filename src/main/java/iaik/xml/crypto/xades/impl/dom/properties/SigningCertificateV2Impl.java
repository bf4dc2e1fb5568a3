/*
 * Records a digest-algorithm URI and a digest for each certificate of a chain. The first
 * constructor hashes the DER encodings of given certificates, and the second reads them from the
 * xades:Cert children of an existing element. The two lists algorithms_ and digests_ share
 * indexes, so entry i of each describes the i-th xades:Cert. marshalContent writes the entries
 * back in that order, and references compares only entry 0 against a candidate certificate.
 */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.dsig.DigestMethodImpl;
import iaik.xml.crypto.xades.SigningCertificateV2;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The xades:SigningCertificateV2 element: per certificate a xades:Cert with its xades:CertDigest
 * (ds:DigestMethod and ds:DigestValue).
 */
public class SigningCertificateV2Impl extends XadesDOMStructure implements SigningCertificateV2 {

  /** per xades:Cert the digest algorithm URI and the digest */
  protected List algorithms_ = new ArrayList(), digests_ = new ArrayList();

  /** Digests the certificates, the signing certificate first. */
  public SigningCertificateV2Impl(List certificates, String digestAlgorithm)
      throws GeneralSecurityException {
    // Every certificate gets the same algorithm, so the lists grow in step. A non-X509Certificate
    // element throws ClassCastException, and a GeneralSecurityException from the digest lookup or
    // encoding leaves the constructor with the lists only partly filled.
    for (Iterator it = certificates.iterator(); it.hasNext();) {
      algorithms_.add(digestAlgorithm);
      digests_.add(DigestMethodImpl.messageDigest(digestAlgorithm).digest(
        ((X509Certificate) it.next()).getEncoded()));
    }
  }

  public SigningCertificateV2Impl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    unmarshal(context);
    for (Iterator it = children(node, XADES_NS, "Cert").iterator(); it.hasNext();) {
      Element digest = child((Node) it.next(), XADES_NS, "CertDigest");
      Element method = child(digest, XMLDSIG_NS, "DigestMethod");
      // Only a missing DigestMethod is rejected here; the Algorithm attribute and the DigestValue
      // are taken as found.
      if (method == null) {
        throw new MarshalException("CertDigest lacks its DigestMethod.");
      }
      algorithms_.add(method.getAttributeNS(null, "Algorithm"));
      digests_.add(childBytes(digest, XMLDSIG_NS, "DigestValue"));
    }
  }

  public String getLocalName() {
    return "SigningCertificateV2";
  }

  public boolean references(X509Certificate certificate) {
    try {
      // Entry 0 is taken as the signing certificate, matching the order the creating constructor
      // was given. An empty list, or a digest or encoding failure, yields false rather than an
      // exception. MessageDigest.isEqual compares the whole arrays, so a digest of another length
      // never matches.
      return !digests_.isEmpty() && MessageDigest.isEqual((byte[]) digests_.get(0), DigestMethodImpl
        .messageDigest((String) algorithms_.get(0)).digest(certificate.getEncoded()));
    } catch (GeneralSecurityException e) {
      return false;
    }
  }

  protected void marshalContent(DOMCryptoContext context, Element elem) throws MarshalException {
    // Writes one xades:Cert/xades:CertDigest per entry, with DigestMethod and its Algorithm
    // attribute placed before DigestValue.
    for (int i = 0; i < digests_.size(); i++) {
      Element digest = appendChild(appendChild(elem, XADES_NS, "Cert", context), XADES_NS, "CertDigest", context);
      appendChild(digest, XMLDSIG_NS, "DigestMethod", context).setAttributeNS(null, "Algorithm",
        (String) algorithms_.get(i));
      appendBytes(digest, XMLDSIG_NS, "DigestValue", (byte[]) digests_.get(i), context);
    }
  }
}
