package iaik.xml.crypto.dom;

import javax.xml.crypto.MarshalException;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Base of the XML Signature structures; registers their classes for unmarshalling and keeps
 * their optional Id attribute.
 */
public abstract class XmldsigDOMStructure extends DOMStructure {

  public static final String XMLDSIG_NS = "http://www.w3.org/2000/09/xmldsig#";

  /**
   * One parameter class serves three elements: XPath in the XML Signature namespace, XPath in the
   * XPath Filter 2 namespace, and the InclusiveNamespaces element of exclusive C14N. Both XSLT
   * root names map to the XSLT class.
   */
  public static void init() {
    String param = "iaik.xml.crypto.dsig.spec.TransformParameterElementImpl";
    String xslt = "iaik.xml.crypto.dsig.spec.XSLTTransformParameterImpl";
    String dsig = "iaik.xml.crypto.dsig.";
    putImplClass(XMLDSIG_NS, "Transform", "iaik.xml.crypto.dsig.TransformImpl");
    putImplClass(XMLDSIG_NS, "Transforms", "iaik.xml.crypto.dsig.TransformsImpl");
    putImplClass(XMLDSIG_NS, "XPath", param);
    putImplClass("http://www.w3.org/2002/06/xmldsig-filter2", "XPath", param);
    putImplClass("http://www.w3.org/2001/10/xml-exc-c14n#", "InclusiveNamespaces", param);
    putImplClass("http://www.w3.org/1999/XSL/Transform", "stylesheet", xslt);
    putImplClass("http://www.w3.org/1999/XSL/Transform", "transform", xslt);
    // The array holds pairs of local name and class name relative to iaik.xml.crypto.dsig. The
    // keyinfo. prefix reaches the subpackage, so KeyName maps to
    // iaik.xml.crypto.dsig.keyinfo.KeyNameImpl.
    String[] names = { "Signature", "XMLSignatureImpl", "SignedInfo", "SignedInfoImpl",
      "CanonicalizationMethod", "CanonicalizationMethodImpl", "SignatureMethod",
      "SignatureMethodImpl", "SignatureValue", "SignatureValueImpl", "Reference", "ReferenceImpl",
      "DigestMethod", "DigestMethodImpl", "Object", "XMLObjectImpl", "Manifest", "ManifestImpl",
      "SignatureProperties", "SignaturePropertiesImpl", "SignatureProperty",
      "SignaturePropertyImpl", "KeyInfo", "keyinfo.KeyInfoImpl", "KeyName", "keyinfo.KeyNameImpl",
      "KeyValue", "keyinfo.KeyValueImpl", "X509Data", "keyinfo.X509DataImpl", "RetrievalMethod",
      "keyinfo.RetrievalMethodImpl" };
    for (int i = 0; i < names.length; i += 2) {
      putImplClass(XMLDSIG_NS, names[i], dsig + names[i + 1]);
    }
  }

  /** The Id attribute, or null. */
  protected String id_;

  protected XmldsigDOMStructure() {
  }

  protected XmldsigDOMStructure(Node node) {
    super(node);
  }

  public String getNamespace() {
    return XMLDSIG_NS;
  }

  public String getId() {
    return id_;
  }

  /**
   * The attribute is created but not attached. The result is null when there is no Id, so callers
   * must check for null before adding it.
   */
  protected Attr marshalIDAttribute(javax.xml.crypto.dom.DOMCryptoContext context, Element elem) {
    if (id_ == null) {
      return null;
    }
    Attr id = elem.getOwnerDocument().createAttributeNS(null, "Id");
    id.setValue(id_);
    return id;
  }

  /**
   * Reads the Id and marks it as the element's ID, so that #id references find it in later
   * contexts too.
   */
  protected void unmarshalAttributes(NamedNodeMap attributes,
      javax.xml.crypto.dom.DOMCryptoContext context) throws MarshalException {
    id_ = unmarshalIDAttribute(attributes, context, "Id");
    // The Id is marked only when it was read. setIdAttributeNS throws a DOMException for an
    // attribute the element does not carry.
    if (id_ != null) {
      ((Element) getNode()).setIdAttributeNS(null, "Id", true);
    }
  }

  /** The value of an attribute without namespace, or null if absent. */
  protected static String attribute(NamedNodeMap attributes, String name) {
    // Only attributes without a namespace match, so a prefixed attribute of the same local name is
    // not found.
    Node a = attributes.getNamedItemNS(null, name);
    return a == null ? null : a.getNodeValue();
  }

  /** Sets an attribute without namespace unless the value is null. */
  protected static void setAttribute(Element elem, String name, String value) {
    if (value != null) {
      elem.setAttributeNS(null, name, value);
    }
  }

  /** The first child element of the XML Signature namespace with the given name, or null. */
  protected static Element child(Element parent, String localName) {
    return child(parent, XMLDSIG_NS, localName);
  }

  /** The first child element of the namespace with the given name, or null. */
  protected static Element child(Element parent, String ns, String localName) {
    // Text and comment nodes are skipped. Only the first match is returned, and later duplicates
    // are ignored.
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      // ns is the receiver of equals, so an element without a namespace URI gives false rather
      // than an exception. ns itself must not be null.
      if (n.getNodeType() == Node.ELEMENT_NODE && ns.equals(n.getNamespaceURI())
          && localName.equals(n.getLocalName())) {
        return (Element) n;
      }
    }
    return null;
  }

  /** Appends a child element of the XML Signature namespace, with the parent's prefix. */
  protected static Element appendChild(Element parent, String localName) {
    return appendChild(parent, XMLDSIG_NS, localName);
  }

  /** Appends a child element of the namespace, with the parent's prefix. */
  protected static Element appendChild(Element parent, String ns, String localName) {
    // The qualified name is built from the parent's prefix, which is null for an unprefixed
    // parent.
    return (Element) parent.appendChild(parent.getOwnerDocument().createElementNS(ns,
      getQualifiedName(parent.getPrefix(), localName)));
  }

  /** Replaces the element's content with the base64 encoded bytes. */
  protected static void setBytes(Element element, byte[] bytes,
      javax.xml.crypto.dom.DOMCryptoContext context) throws MarshalException {
    // The content is cleared first so that repeated marshalling replaces the old value instead of
    // adding a second encoding after it.
    element.setTextContent("");
    addBytesToElement(element, bytes, context);
  }
}
