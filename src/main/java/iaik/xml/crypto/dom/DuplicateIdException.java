package iaik.xml.crypto.dom;

import javax.xml.crypto.MarshalException;

/**
 * Thrown when two structures unmarshalled in one context carry the same ID.
 */
public class DuplicateIdException extends MarshalException {

  private static final long serialVersionUID = 1L;

  /**
   * The message names the newly found structure first, then the one that already holds the ID.
   */
  public DuplicateIdException(DOMStructure registered, DOMStructure duplicate) {
    super("Duplicate ID: " + duplicate.getLocalName() + " uses an ID already registered for "
      + registered.getLocalName() + ".");
  }
}
