/*
 * Holds the text of a ds:KeyName element, taken from the caller or from the element when
 * unmarshalled, and writes it back as the element's text.
 */
package iaik.xml.crypto.dsig.keyinfo;

import iaik.xml.crypto.dom.XmldsigDOMStructure;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.keyinfo.KeyName;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The ds:KeyName element.
 */
public class KeyNameImpl extends XmldsigDOMStructure implements KeyName {

  protected String name_;

  public KeyNameImpl(String name) {
    if (name == null) throw new NullPointerException("Argument 'name' must not be null.");
    name_ = name;
  }

  public KeyNameImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    unmarshal(context);
    // Read after unmarshal. getTextContent joins all descendant text, so surrounding whitespace
    // stays part of the name.
    name_ = node.getTextContent();
  }

  public String getLocalName() {
    return "KeyName";
  }

  public String getName() {
    return name_;
  }

  /** The name is written with the new element. */
  protected void marshalAttributes(DOMCryptoContext context, Element elem) throws MarshalException {
    super.marshalAttributes(context, elem);
    // Setting the text replaces any existing children of the new element with a single text node.
    elem.setTextContent(name_);
  }
}
