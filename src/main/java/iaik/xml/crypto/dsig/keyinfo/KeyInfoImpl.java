/*
 * Represents a ds:KeyInfo element whose content is an ordered list of XMLStructures. The list
 * either comes from the caller or is read from the DOM in document order. The first constructor
 * hands the list to Utils.copyList with XMLStructure as the element type. The second starts empty,
 * and the inherited unmarshal calls back into unmarshalStructures to fill it. Marshalling writes
 * the children that getChildStructures returns.
 */
package iaik.xml.crypto.dsig.keyinfo;

import iaik.xml.crypto.dom.XmldsigDOMStructure;
import iaik.xml.crypto.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The ds:KeyInfo element. Registered children are unmarshalled as their structures, other
 * elements are wrapped as they are.
 */
public class KeyInfoImpl extends XmldsigDOMStructure implements KeyInfo {

  protected List content_;

  public KeyInfoImpl(List content, String id) {
    content_ = Utils.copyList(content, XMLStructure.class, "content", false, false);
    id_ = id;
  }

  public KeyInfoImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    // The list must exist before unmarshal runs, because unmarshalStructures adds to it during
    // that call.
    content_ = new ArrayList();
    unmarshal(context);
  }

  public String getLocalName() {
    return "KeyInfo";
  }

  public List getContent() {
    // A read-only view, so callers cannot change the content through it.
    return Collections.unmodifiableList(content_);
  }

  /** Marshals this KeyInfo as the last child of the parent's node. */
  public void marshal(XMLStructure parent, XMLCryptoContext context) throws MarshalException {
    if (parent == null) throw new NullPointerException("Argument 'parent' must not be null.");
    // With no context a fresh one is used. A non-null context must be a DOMCryptoContext and the
    // parent a DOM structure, or the casts throw ClassCastException. A null next sibling appends
    // the element.
    marshal(context == null ? new iaik.xml.crypto.dom.DOMCryptoContext() : (DOMCryptoContext) context,
      ((javax.xml.crypto.dom.DOMStructure) parent).getNode(), null);
  }

  protected List getChildStructures() {
    // Returns a new list, so marshalling works on a snapshot of the content.
    return new ArrayList(content_);
  }

  protected void unmarshalStructures(NodeList nodes, DOMCryptoContext context) throws MarshalException {
    for (int i = 0; i < nodes.getLength(); i++) {
      Node n = nodes.item(i);
      if (n.getNodeType() == Node.ELEMENT_NODE) {
        Object s = getInstance(n, context);
        // Element children for which getInstance gives null are kept as plain DOMStructures. Text
        // and comment nodes are skipped.
        content_.add(s != null ? s : new javax.xml.crypto.dom.DOMStructure(n));
      }
    }
  }
}
