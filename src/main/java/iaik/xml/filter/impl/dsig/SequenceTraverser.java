package iaik.xml.filter.impl.dsig;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;

/**
 * Traverses a sequence of start nodes one after the other. With subtree set, each start node is
 * expanded to its subtree, and start nodes lying inside an earlier one are skipped.
 */
public class SequenceTraverser extends Traverser {

  private final List starts = new ArrayList();

  private int index;

  private Traverser current;

  public SequenceTraverser(Iterator nodes, boolean withComments, boolean subtree) {
    super(withComments, subtree);
    // Identity keys keep DOM nodes apart by reference, so nodes that look equal still count as
    // different starts.
    Map seen = new IdentityHashMap();
    while (nodes.hasNext()) {
      Node n = (Node) nodes.next();
      // Only starts listed earlier are checked, through parents and from an attribute to its owner
      // element. A later start does not remove an earlier one lying inside it.
      if (subtree && inside(n, seen)) continue;
      seen.put(n, n);
      starts.add(n);
    }
  }

  private static boolean inside(Node n, Map starts) {
    for (Node a = n; a != null;
        a = a.getNodeType() == Node.ATTRIBUTE_NODE ? ((Attr) a).getOwnerElement() : a.getParentNode()) {
      if (starts.containsKey(a)) return true;
    }
    return false;
  }

  /**
   * Built from the filtered starts, so the nesting check runs again and drops nothing more.
   */
  public Traverser copy() {
    return new SequenceTraverser(starts.iterator(), withComments, subtree);
  }

  public boolean hasNext() {
    // Moves past starts whose traverser yields nothing, such as a lone comment root when comments
    // are excluded.
    while ((current == null || !current.hasNext()) && index < starts.size()) {
      current = new Traverser((Node) starts.get(index++), withComments, subtree);
    }
    return current != null && current.hasNext();
  }

  public Object next() {
    if (!hasNext()) throw new NoSuchElementException();
    return current.next();
  }
}
