/*
 * Wraps an XSLT stylesheet, given as an element or as a whole document, as the parameter of the
 * XSLT transform. Unmarshalling keeps the node itself and marks the structure unmarshalled without
 * reading any children. Marshalling imports a deep copy into the target document and adds the
 * namespace declarations that were in scope of the original, so prefixes keep resolving. It then
 * inserts the copy and records it as the structure's node.
 */
package iaik.xml.crypto.dsig.spec;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.DOMUtils;

import java.util.Iterator;
import java.util.Map;

import javax.xml.crypto.MarshalException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The stylesheet parameter of the XSLT transform.
 */
public class XSLTTransformParameterImpl extends DOMStructure {

  public static final String XSLT_NS = "http://www.w3.org/1999/XSL/Transform";

  private final Node stylesheet_;

  public XSLTTransformParameterImpl(Node stylesheet) {
    super();
    if (stylesheet == null) throw new NullPointerException("Argument 'stylesheet' must not be null.");
    stylesheet_ = stylesheet;
  }

  public XSLTTransformParameterImpl(javax.xml.crypto.dom.DOMCryptoContext context, Node node) {
    super(node);
    stylesheet_ = node;
    // No children are read, so the state is set directly rather than through unmarshal.
    state_ = STATE_UNMARSHALED;
  }

  public Node getStylesheet() {
    return stylesheet_;
  }

  private Element element() {
    return stylesheet_ instanceof Document ? ((Document) stylesheet_).getDocumentElement()
      : (Element) stylesheet_;
  }

  public String getLocalName() {
    return element().getLocalName();
  }

  public String getNamespace() {
    return XSLT_NS;
  }

  /** Appends a copy of the stylesheet that keeps the namespace declarations in its scope. */
  public Node marshal(javax.xml.crypto.dom.DOMCryptoContext context, Node parent, Node nextSibling)
      throws MarshalException {
    Document doc = DOMUtils.getOwnerDocument(parent);
    // An existing node is reused only if it was marshalled before and belongs to the target
    // document. Reuse returns that node without moving it, and every other case makes a new copy.
    if (state_ < STATE_MARSHALED || getNode() == null || getNode().getOwnerDocument() != doc) {
      Element el = element();
      Element copy = (Element) doc.importNode(el, true);
      for (Iterator it = DOMUtils.getInScopeNSDecls(el).entrySet().iterator(); it.hasNext();) {
        Map.Entry e = (Map.Entry) it.next();
        String prefix = (String) e.getKey();
        // The default namespace is checked as the xmlns attribute and a prefix p as xmlns:p.
        // Declarations already on the copy are kept.
        if (copy.getAttributeNodeNS(DOMUtils.NamespaceSpecNS, prefix.length() == 0 ? "xmlns" : prefix) == null) {
          DOMUtils.addNSDeclAttribute(copy, (String) e.getValue(), prefix);
        }
      }
      parent.insertBefore(copy, nextSibling);
      // Recording the copy lets a second marshal into the same document return it instead of
      // inserting another one.
      setNode(copy);
      state_ = STATE_MARSHALED;
    }
    return getNode();
  }
}
