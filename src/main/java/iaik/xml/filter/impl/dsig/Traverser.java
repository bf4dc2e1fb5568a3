package iaik.xml.filter.impl.dsig;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Iterates a root node and, if subtree is set, all nodes below it in XPath document order: each
 * element is followed by its namespace declarations, then its other attributes, then its
 * children. An element's attributes are read only when the iteration reaches them, so
 * declarations distributed after the element was handed out are still seen.
 */
public class Traverser implements Iterator {

  protected final boolean withComments;

  protected final boolean subtree;

  private Node root;

  private Node treeNext;

  private Element attrOwner;

  private List attrs;

  public Traverser(Node root, boolean withComments, boolean subtree) {
    this(withComments, subtree);
    if (root == null) throw new NullPointerException("Argument 'root' must not be null.");
    this.root = root;
    // A rejected root is not returned, but with subtree set its descendants still are. Without
    // subtree there is then nothing to return.
    treeNext = accept(root) ? root : (subtree ? advance(root) : null);
  }

  protected Traverser(boolean withComments, boolean subtree) {
    this.withComments = withComments;
    this.subtree = subtree;
  }

  /** A fresh traverser over the same nodes. */
  public Traverser copy() {
    return new Traverser(root, withComments, subtree);
  }

  public boolean hasNext() {
    // Attributes of the element last returned are read here, when iteration reaches them, not when
    // the element is handed out.
    loadAttrs();
    return !attrs.isEmpty() || treeNext != null;
  }

  public Object next() {
    loadAttrs();
    // Pending attributes come before the next tree node, which puts them between an element and
    // its first child.
    if (!attrs.isEmpty()) return attrs.remove(0);
    if (treeNext == null) throw new NoSuchElementException();
    Node n = treeNext;
    treeNext = subtree ? advance(n) : null;
    // Only elements queue attributes. Other node types move straight to treeNext.
    if (n.getNodeType() == Node.ELEMENT_NODE) attrOwner = (Element) n;
    return n;
  }

  public void remove() {
    throw new UnsupportedOperationException();
  }

  private void loadAttrs() {
    if (attrs == null) attrs = new ArrayList();
    if (attrOwner != null) {
      NamedNodeMap map = attrOwner.getAttributes();
      for (int i = 0; i < map.getLength(); i++) {
        Node a = map.item(i);
        // namespace declarations first, as the XPath data model orders them
        if ("http://www.w3.org/2000/xmlns/".equals(a.getNamespaceURI())) attrs.add(0, a);
        else attrs.add(a);
      }
      attrOwner = null;
    }
  }

  private boolean accept(Node n) {
    short t = n.getNodeType();
    return t != Node.DOCUMENT_TYPE_NODE && t != Node.ENTITY_REFERENCE_NODE
      && (withComments || t != Node.COMMENT_NODE);
  }

  private static boolean descends(Node n) {
    short t = n.getNodeType();
    return t == Node.ELEMENT_NODE || t == Node.DOCUMENT_NODE || t == Node.ENTITY_REFERENCE_NODE
      || t == Node.DOCUMENT_FRAGMENT_NODE;
  }

  private Node advance(Node n) {
    do {
      // Entity references are descended into although they are never returned, so their children
      // appear in their place.
      Node c = descends(n) ? n.getFirstChild() : null;
      if (c != null) {
        n = c;
      } else {
        while (n != root && n.getNextSibling() == null) n = n.getParentNode();
        if (n == root) return null;
        n = n.getNextSibling();
      }
    } while (!accept(n));
    return n;
  }
}
