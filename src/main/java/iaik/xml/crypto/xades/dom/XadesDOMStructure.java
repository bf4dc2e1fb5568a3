package iaik.xml.crypto.xades.dom;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.DOMUtils;

import java.util.ArrayList;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Base of the XAdES 1.3.2 and 1.4.1 structures. Loading it registers their classes for
 * unmarshalling; XSecProvider then hands out the XAdES signature factory. The namespaces get the
 * prefixes "xades" and "xadesv141" unless the context has others.
 */
public abstract class XadesDOMStructure extends DOMStructure {

  public static final String XADES_NS = "http://uri.etsi.org/01903/v1.3.2#";

  public static final String XADESV141_NS = "http://uri.etsi.org/01903/v1.4.1#";

  public static final String XMLDSIG_NS = "http://www.w3.org/2000/09/xmldsig#";

  static {
    String p = "iaik.xml.crypto.xades.impl.dom.properties.";
    putImplClass(XADES_NS, "QualifyingProperties", p + "QualifyingPropertiesImpl");
    putImplClass(XADES_NS, "SigningCertificateV2", p + "SigningCertificateV2Impl");
    putImplClass(XADES_NS, "SignatureTimeStamp", p + "SignatureTimeStampImpl");
    putImplClass(XADES_NS, "CertificateValues", p + "CertificateValuesImpl");
    putImplClass(XADES_NS, "RevocationValues", p + "RevocationValuesImpl");
    putImplClass(XADESV141_NS, "TimeStampValidationData", p + "TimeStampValidationDataImpl");
    putImplClass(XADESV141_NS, "ArchiveTimeStamp", p + "ArchiveTimeStampImpl");
  }

  /** The Id attribute, or null. */
  protected String id_;

  protected XadesDOMStructure() {
  }

  protected XadesDOMStructure(Node node) {
    super(node);
  }

  public String getNamespace() {
    return XADES_NS;
  }

  public String getId() {
    return id_;
  }

  /** Marshals the element, and its content the first time. */
  public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling)
      throws MarshalException {
    // Checked before super.marshal sets the node, so marshalling an element a second time does not
    // append its content again.
    boolean created = getNode() == null;
    // Puts the prefix into the context before the element is created.
    prefix(context, getNamespace());
    super.marshal(context, parent, nextSibling);
    if (created) {
      marshalContent(context, (Element) getNode());
    }
    return getNode();
  }

  /** Appends the content that is no child structure. */
  protected void marshalContent(DOMCryptoContext context, Element elem) throws MarshalException {
  }

  protected Attr marshalIDAttribute(DOMCryptoContext context, Element elem) {
    if (id_ == null) {
      return null;
    }
    // The null namespace makes Id an unqualified attribute. It is returned, not set on elem, and
    // the caller attaches it.
    Attr id = elem.getOwnerDocument().createAttributeNS(null, "Id");
    id.setValue(id_);
    return id;
  }

  /** The context's prefix of the namespace, the default one put in first if it has none. */
  protected static String prefix(DOMCryptoContext context, String ns) {
    // ds elements take the context's default prefix unless the namespace has its own, and nothing
    // is put into the context for them.
    if (XMLDSIG_NS.equals(ns)) {
      return context.getNamespacePrefix(ns, context.getDefaultNamespacePrefix());
    }
    String prefix = context.getNamespacePrefix(ns, null);
    if (prefix == null) {
      // Every namespace but XADES_NS gets "xadesv141", so only the two XAdES namespaces are
      // expected here.
      context.putNamespacePrefix(ns, prefix = XADES_NS.equals(ns) ? "xades" : "xadesv141");
    }
    return prefix;
  }

  /** Appends an element of the namespace, declaring the namespace unless it is in scope. */
  protected static Element appendChild(Element parent, String ns, String localName,
      DOMCryptoContext context) {
    String prefix = prefix(context, ns);
    Element e = (Element) parent.appendChild(parent.getOwnerDocument().createElementNS(ns,
      getQualifiedName(prefix, localName)));
    // lookupNamespaceURI takes null for the default namespace, which an empty or null prefix
    // means. The declaration is added only when the parent does not already bind the prefix to ns.
    if (!ns.equals(parent.lookupNamespaceURI(prefix == null || prefix.isEmpty() ? null : prefix))) {
      DOMUtils.addNSDeclAttribute(e, ns, prefix);
    }
    return e;
  }

  /** Appends an element with the base64 encoded bytes. */
  protected static void appendBytes(Element parent, String ns, String localName, byte[] bytes,
      DOMCryptoContext context) throws MarshalException {
    addBytesToElement(appendChild(parent, ns, localName, context), bytes, context);
  }

  /** The child elements of the namespace with the local name. */
  protected static List children(Node parent, String ns, String localName) {
    List children = new ArrayList();
    // A null parent gives an empty list, so child() calls can be chained through missing elements.
    for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n.getNodeType() == Node.ELEMENT_NODE && ns.equals(n.getNamespaceURI())
          && localName.equals(n.getLocalName())) {
        children.add(n);
      }
    }
    return children;
  }

  /** The first such child element, or null. */
  protected static Element child(Node parent, String ns, String localName) {
    List children = children(parent, ns, localName);
    return children.isEmpty() ? null : (Element) children.get(0);
  }

  /** The base64 content of the first such child element. */
  protected static byte[] childBytes(Node parent, String ns, String localName)
      throws MarshalException {
    Element e = child(parent, ns, localName);
    if (e == null) {
      // parent must not be null, since the message reads its local name.
      throw new MarshalException(parent.getLocalName() + " lacks its " + localName + ".");
    }
    return getBytesFromElement(e);
  }
}
