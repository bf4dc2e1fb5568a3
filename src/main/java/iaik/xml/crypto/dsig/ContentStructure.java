/*
 * Base for elements with free-form content. The content list is either copied from the caller or
 * filled during unmarshalling. While unmarshalling, each child node becomes a registered structure
 * when getInstance knows it, and a plain DOMStructure wrapper otherwise.
 */
package iaik.xml.crypto.dsig;

import iaik.xml.crypto.dom.XmldsigDOMStructure;
import iaik.xml.crypto.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An element with arbitrary content (ds:Object, ds:SignatureProperty): registered elements
 * are unmarshalled as their structures, other nodes are wrapped as they are.
 */
abstract class ContentStructure extends XmldsigDOMStructure {

  protected List content_;

  ContentStructure(List content, boolean emptyAllowed) {
    // The caller's list is copied, and its items are checked against XMLStructure.
    content_ = Utils.copyList(content, XMLStructure.class, "content", emptyAllowed, emptyAllowed);
  }

  ContentStructure(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    // The list must exist before unmarshal, which appends to it through unmarshalStructures.
    content_ = new ArrayList();
    unmarshal(context);
  }

  public List getContent() {
    return Collections.unmodifiableList(content_);
  }

  protected List getChildStructures() {
    // Returns a fresh list, so callers that change it leave content_ unchanged.
    return new ArrayList(content_);
  }

  protected void unmarshalStructures(NodeList nodes, DOMCryptoContext context) throws MarshalException {
    for (int i = 0; i < nodes.getLength(); i++) {
      Node n = nodes.item(i);
      // Text, comments and unregistered elements, for which getInstance returns null, are wrapped
      // as plain DOMStructures, so content keeps every child node in document order.
      Object s = n.getNodeType() == Node.ELEMENT_NODE ? getInstance(n, context) : null;
      content_.add(s != null ? s : new javax.xml.crypto.dom.DOMStructure(n));
    }
  }
}
