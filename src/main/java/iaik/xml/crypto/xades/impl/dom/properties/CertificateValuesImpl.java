/*
 * Holds a list of certificates and maps it to and from xades:EncapsulatedX509Certificate children,
 * one per certificate. Unmarshalling decodes each child into an iaik X509Certificate, and
 * marshalling writes each certificate's encoding as base64. getCertificates returns the internal
 * list itself, so certificates added before the first marshal are written;
 * XadesDOMStructure.marshal writes the content only when it creates the element, so later
 * additions stay out of the DOM.
 */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.x509.X509Certificate;
import iaik.xml.crypto.xades.CertificateValues;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * The xades:CertificateValues element, one xades:EncapsulatedX509Certificate per certificate.
 */
public class CertificateValuesImpl extends XadesDOMStructure implements CertificateValues {

  protected List certificates_ = new ArrayList();

  /**
   * The given certificates are copied into the own list; null leaves it empty.
   */
  public CertificateValuesImpl(List certificates, String id) {
    if (certificates != null) {
      certificates_.addAll(certificates);
    }
    id_ = id;
  }

  public CertificateValuesImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    unmarshal(context);
    // Children are read in document order; one certificate that fails to decode fails the whole
    // element.
    for (Iterator it = children(node, XADES_NS, "EncapsulatedX509Certificate").iterator(); it.hasNext();) {
      try {
        certificates_.add(new X509Certificate(getBytesFromElement((Element) it.next())));
      } catch (CertificateException e) {
        throw new MarshalException("Invalid encapsulated certificate. " + e.getMessage(), e);
      }
    }
  }

  public String getLocalName() {
    return "CertificateValues";
  }

  public List getCertificates() {
    return certificates_;
  }

  protected void unmarshalAttributes(NamedNodeMap attributes, DOMCryptoContext context)
      throws MarshalException {
    id_ = unmarshalIDAttribute(attributes, context, "Id");
  }

  protected void marshalContent(DOMCryptoContext context, Element elem) throws MarshalException {
    for (Iterator it = certificates_.iterator(); it.hasNext();) {
      try {
        // Any java.security.cert.Certificate is accepted; an encoding failure stops the
        // marshalling.
        appendBytes(elem, XADES_NS, "EncapsulatedX509Certificate", ((Certificate) it.next()).getEncoded(), context);
      } catch (CertificateException e) {
        throw new MarshalException("Cannot encode certificate. " + e.getMessage(), e);
      }
    }
  }
}
