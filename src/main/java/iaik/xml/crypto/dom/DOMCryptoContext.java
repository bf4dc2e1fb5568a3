package iaik.xml.crypto.dom;

import org.w3c.dom.Element;

/**
 * The library's own DOM crypto context. IDs of unmarshalled structures are kept in the context
 * map only, so element lookup by ID consults that map first.
 */
public class DOMCryptoContext extends javax.xml.crypto.dom.DOMCryptoContext {

  /** Property key of a Xerces security manager handed to the parser. */
  public static final String XERCES_SECURITY_MANAGER =
    "iaik.xml.crypto.dom.DOMCryptoContext.XERCES_SECURITY_MANAGER";

  public DOMCryptoContext() {
  }

  /**
   * A structure registered under an IdKey takes precedence over any ID attribute registered on the
   * element through the superclass.
   */
  public Element getElementById(String id) {
    Object structure = get(DOMStructure.newIDforLookUp(id));
    if (structure instanceof DOMStructure) {
      return (Element) ((DOMStructure) structure).getNode();
    }
    return super.getElementById(id);
  }
}
