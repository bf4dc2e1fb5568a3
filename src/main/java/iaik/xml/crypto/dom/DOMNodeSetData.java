package iaik.xml.crypto.dom;

import iaik.xml.filter.impl.dsig.Traverser;

import java.util.Iterator;

import javax.xml.crypto.NodeSetData;

/**
 * A node-set given by a traverser; every iterator() call traverses afresh.
 */
public class DOMNodeSetData implements NodeSetData {

  private final Traverser traverser;

  public DOMNodeSetData(Traverser traverser) {
    if (traverser == null) throw new NullPointerException("Argument 'traverser' must not be null.");
    this.traverser = traverser;
  }

  public Iterator iterator() {
    // The traverser is never null here, because the constructor refuses null.
    return traverser.copy();
  }
}
