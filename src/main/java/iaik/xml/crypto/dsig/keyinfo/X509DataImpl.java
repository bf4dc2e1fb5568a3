/*
 * Holds the mixed content of a ds:X509Data element as Java objects in one ordered list, and
 * converts them to and from child elements. The first constructor checks each entry against the
 * accepted types. The second lets the inherited unmarshal call unmarshalStructures. That method
 * decodes certificates and CRLs with an X.509 CertificateFactory, reads names and serials as text,
 * and keeps unknown elements as structures. marshalAttributes writes one child per entry in list
 * order, so document order follows the list.
 */
package iaik.xml.crypto.dsig.keyinfo;

import iaik.xml.crypto.dom.XmldsigDOMStructure;
import iaik.xml.crypto.utils.Utils;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.keyinfo.X509IssuerSerial;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The ds:X509Data element. Its content holds X509Certificate and X509CRL objects, subject
 * names (String), subject key identifiers (byte[]), X509IssuerSerial entries and other
 * elements as XMLStructures, in document order.
 */
public class X509DataImpl extends XmldsigDOMStructure implements X509Data {

  protected List content_;

  public X509DataImpl(List content) {
    content_ = Utils.copyList(content, Object.class, "content", false, false);
    for (Iterator it = content_.iterator(); it.hasNext();) {
      Object o = it.next();
      // X509IssuerSerial entries pass this check as XMLStructures, because the javax
      // X509IssuerSerial interface extends XMLStructure.
      if (!(o instanceof X509Certificate || o instanceof X509CRL || o instanceof String
          || o instanceof byte[] || o instanceof XMLStructure)) {
        throw new ClassCastException("Unsupported X509Data content " + o.getClass().getName() + ".");
      }
    }
  }

  public X509DataImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    // Created before unmarshal, because unmarshalStructures adds to it during that call.
    content_ = new ArrayList();
    unmarshal(context);
  }

  public String getLocalName() {
    return "X509Data";
  }

  public List getContent() {
    return Collections.unmodifiableList(content_);
  }

  /** The content is written with the new element. */
  protected void marshalAttributes(DOMCryptoContext context, Element elem) throws MarshalException {
    super.marshalAttributes(context, elem);
    for (Iterator it = content_.iterator(); it.hasNext();) {
      Object o = it.next();
      try {
        // The X509IssuerSerial test must come before the final branch. That branch casts every
        // remaining entry to a DOMStructure, and X509IssuerSerialImpl is not one.
        if (o instanceof X509Certificate) {
          setBytes(appendChild(elem, "X509Certificate"), ((X509Certificate) o).getEncoded(), context);
        } else if (o instanceof X509CRL) {
          setBytes(appendChild(elem, "X509CRL"), ((X509CRL) o).getEncoded(), context);
        } else if (o instanceof String) {
          // Every String entry is written as X509SubjectName, since no other child is
          // string-valued.
          appendChild(elem, "X509SubjectName").setTextContent((String) o);
        } else if (o instanceof byte[]) {
          setBytes(appendChild(elem, "X509SKI"), (byte[]) o, context);
        } else if (o instanceof X509IssuerSerial) {
          Element is = appendChild(elem, "X509IssuerSerial");
          appendChild(is, "X509IssuerName").setTextContent(((X509IssuerSerial) o).getIssuerName());
          // The serial is written in decimal, which unmarshalStructures reads back with new
          // BigInteger.
          appendChild(is, "X509SerialNumber").setTextContent(((X509IssuerSerial) o).getSerialNumber().toString());
        } else {
          Node n = ((javax.xml.crypto.dom.DOMStructure) o).getNode();
          // importNode makes a deep copy owned by this document, so the caller's node stays in its
          // own tree.
          elem.appendChild(elem.getOwnerDocument().importNode(n, true));
        }
      } catch (GeneralSecurityException e) {
        // getEncoded throws CertificateEncodingException or CRLException, and both are
        // GeneralSecurityExceptions.
        throw new MarshalException("Cannot encode " + o + ".", e);
      }
    }
  }

  protected void unmarshalStructures(NodeList nodes, DOMCryptoContext context) throws MarshalException {
    for (int i = 0; i < nodes.getLength(); i++) {
      if (nodes.item(i).getNodeType() != Node.ELEMENT_NODE) continue;
      Element e = (Element) nodes.item(i);
      // Elements outside the ds namespace get an empty name. They then fall through to the generic
      // branch even when their local name matches one of the cases.
      String name = XMLDSIG_NS.equals(e.getNamespaceURI()) ? e.getLocalName() : "";
      try {
        if (name.equals("X509Certificate")) {
          content_.add(certificateFactory().generateCertificate(new ByteArrayInputStream(getBytesFromElement(e))));
        } else if (name.equals("X509CRL")) {
          content_.add(certificateFactory().generateCRL(new ByteArrayInputStream(getBytesFromElement(e))));
        } else if (name.equals("X509SubjectName")) {
          content_.add(e.getTextContent());
        } else if (name.equals("X509SKI")) {
          content_.add(getBytesFromElement(e));
        } else if (name.equals("X509IssuerSerial")) {
          // child looks only at direct children for each name.
          Element issuer = child(e, "X509IssuerName"), serial = child(e, "X509SerialNumber");
          if (issuer == null || serial == null) throw new MarshalException("X509IssuerSerial lacks a child.");
          // trim allows whitespace around the serial, so " 42 " gives 42. A non-numeric serial
          // raises NumberFormatException, which is reported below as a MarshalException.
          content_.add(new X509IssuerSerialImpl(issuer.getTextContent(), new BigInteger(serial.getTextContent().trim())));
        } else {
          Object s = getInstance(e, context);
          // Unknown elements are kept as their registered structure or, failing that, as a plain
          // DOMStructure.
          content_.add(s != null ? s : new javax.xml.crypto.dom.DOMStructure(e));
        }
      } catch (GeneralSecurityException | NumberFormatException ex) {
        throw new MarshalException("Cannot read " + e.getLocalName() + ". " + ex.getMessage(), ex);
      }
    }
  }

  private static CertificateFactory certificateFactory() throws GeneralSecurityException {
    // A new factory is requested for each element. An X.509 CertificateFactory is required on
    // every Java platform.
    return CertificateFactory.getInstance("X.509");
  }
}
