package iaik.xml.crypto.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Argument helpers.
 */
public class Utils {

  /**
   * Copies a list argument into a new mutable list, checking the type of every element.
   * @param nullAllowed whether a null list is taken as an empty one
   * @param emptyAllowed whether an empty list is accepted
   */
  public static List copyList(List src, Class elemType, String argName, boolean nullAllowed,
      boolean emptyAllowed) {
    // Null becomes an empty list, so with emptyAllowed false a null still fails, as
    // IllegalArgumentException.
    if (src == null) {
      if (!nullAllowed) throw new NullPointerException("Argument '" + argName + "' must not be null.");
      src = new ArrayList();
    }
    if (src.isEmpty() && !emptyAllowed) {
      throw new IllegalArgumentException("Argument '" + argName + "' must not be empty.");
    }
    // The copy is independent of src; later changes to either do not show in the other.
    List copy = new ArrayList(src.size());
    for (Iterator it = src.iterator(); it.hasNext();) {
      Object o = it.next();
      // isInstance(null) is false, so null elements are always rejected.
      if (!elemType.isInstance(o)) {
        throw new ClassCastException("Argument '" + argName + "' contains an element of type "
          + (o == null ? "null" : o.getClass().getName()) + ", expected " + elemType.getName() + ".");
      }
      copy.add(o);
    }
    return copy;
  }
}
