package iaik.xml.crypto.dom;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Base of the XML Encryption structures, with the Id handling of the XML Signature ones;
 * registers their classes for unmarshalling.
 */
public abstract class XencDOMStructure extends XmldsigDOMStructure {

  public static final String XMLENC_NS = "http://www.w3.org/2001/04/xmlenc#";

  public static void init() {
    String[] names = { "EncryptedData", "EncryptedDataImpl", "EncryptedKey", "EncryptedKeyImpl",
      "EncryptionMethod", "EncryptionMethodImpl", "CipherData", "CipherDataImpl",
      "CipherReference", "CipherReferenceImpl", "Transforms", "CipherReferenceImpl$Transforms" };
    for (int i = 0; i < names.length; i += 2) {
      putImplClass(XMLENC_NS, names[i], "iaik.xml.crypto.enc." + names[i + 1]);
    }
  }

  protected XencDOMStructure() {
  }

  protected XencDOMStructure(Node node) {
    super(node);
  }

  public String getNamespace() {
    return XMLENC_NS;
  }

  /** The first child element of the XML Encryption namespace with the given name, or null. */
  protected static Element xencChild(Element parent, String localName) {
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (XMLENC_NS.equals(n.getNamespaceURI()) && localName.equals(n.getLocalName())) {
        return (Element) n;
      }
    }
    return null;
  }

  /** Appends a child element of the XML Encryption namespace, with the parent's prefix. */
  protected static Element appendXencChild(Element parent, String localName) {
    return (Element) parent.appendChild(parent.getOwnerDocument().createElementNS(XMLENC_NS,
      getQualifiedName(parent.getPrefix(), localName)));
  }
}
