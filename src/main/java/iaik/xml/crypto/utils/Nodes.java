/*
 * Wraps a NodeList as an Iterator that reads it by index, and supplies a shared empty iterator.
 */
package iaik.xml.crypto.utils;

import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.w3c.dom.NodeList;

/**
 * Iterators over DOM nodes.
 */
public class Nodes {

  public static final Iterator EMPTY_ITERATOR = Collections.EMPTY_LIST.iterator();

  public static Iterator iterator(final NodeList nodes) {
    return new Iterator() {
      private int i = 0;

      public boolean hasNext() {
        // Length is re-read on each call, so a live list that shrinks ends the iteration early.
        return i < nodes.getLength();
      }

      public Object next() {
        if (!hasNext()) throw new NoSuchElementException();
        return nodes.item(i++);
      }
    };
  }
}
