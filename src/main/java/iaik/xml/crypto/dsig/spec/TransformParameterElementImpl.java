/*
 * Represents the single parameter element of an XPath-style or InclusiveNamespaces transform. It
 * holds the element's namespace and local name, its text, one optional unqualified attribute and
 * the prefix bindings its expression relies on. When read from the DOM, the attribute looked for
 * is PrefixList on InclusiveNamespaces and Filter on any other element, and every binding in scope
 * is captured. When marshalled, the text is added after the element is created. Non-default
 * prefixes are declared unless the element already declares them.
 */
package iaik.xml.crypto.dsig.spec;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.DOMUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.crypto.MarshalException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A transform parameter element holding text, at most one attribute and the namespace
 * declarations its expression needs: ds:XPath, dsig-xpath:XPath (attribute Filter) and
 * ec:InclusiveNamespaces (attribute PrefixList).
 */
public class TransformParameterElementImpl extends DOMStructure {

  private final String namespace, localName, attrName, attrValue, text;

  private final Map namespaces;

  public TransformParameterElementImpl(String namespace, String localName, String attrName,
      String attrValue, String text, Map namespaces) {
    this.namespace = namespace;
    this.localName = localName;
    this.attrName = attrName;
    this.attrValue = attrValue;
    this.text = text;
    // A null map becomes empty, so marshalAttributes can iterate without a null check.
    this.namespaces = namespaces == null ? new HashMap() : namespaces;
  }

  public TransformParameterElementImpl(javax.xml.crypto.dom.DOMCryptoContext context, Node node)
      throws MarshalException {
    super(node);
    Element el = (Element) node;
    namespace = el.getNamespaceURI();
    localName = el.getLocalName();
    // The attribute name is chosen from the local name alone, not from the namespace.
    attrName = "InclusiveNamespaces".equals(localName) ? "PrefixList" : "Filter";
    // getAttributeNS returns an empty string for an absent attribute, so hasAttributeNS is what
    // tells absent, giving null, apart from empty.
    attrValue = el.hasAttributeNS(null, attrName) ? el.getAttributeNS(null, attrName) : null;
    text = DOMUtils.getAllTextFromChildren(el);
    // Declarations from ancestors are captured too, so the expression's prefixes still resolve
    // after the element is marshalled elsewhere.
    namespaces = DOMUtils.getInScopeNSDecls(el);
    unmarshal(context);
  }

  public String getNamespace() {
    return namespace;
  }

  public String getLocalName() {
    return localName;
  }

  /** The attribute value, or null if the element has none. */
  public String getAttributeValue() {
    return attrValue;
  }

  public String getText() {
    return text;
  }

  /** Prefix to namespace URI bindings in scope of the element. */
  public Map getNamespaces() {
    return namespaces;
  }

  protected Element marshalElement(javax.xml.crypto.dom.DOMCryptoContext context, Node parent,
      Node nextSibling) throws MarshalException {
    Element el = super.marshalElement(context, parent, nextSibling);
    // Text is added once the element exists. A null text leaves the element without text.
    if (text != null) DOMUtils.addTextToElement(el, text);
    return el;
  }

  protected void marshalAttributes(javax.xml.crypto.dom.DOMCryptoContext context, Element el)
      throws MarshalException {
    super.marshalAttributes(context, el);
    for (Iterator it = namespaces.entrySet().iterator(); it.hasNext();) {
      Map.Entry e = (Map.Entry) it.next();
      String prefix = (String) e.getKey();
      // The empty key stands for the default namespace and is skipped. A prefix the element
      // already declares is not declared again.
      if (prefix.length() > 0 && el.getAttributeNodeNS(DOMUtils.NamespaceSpecNS, prefix) == null) {
        DOMUtils.addNSDeclAttribute(el, (String) e.getValue(), prefix);
      }
    }
    if (attrValue != null) el.setAttributeNS(null, attrName, attrValue);
  }
}
