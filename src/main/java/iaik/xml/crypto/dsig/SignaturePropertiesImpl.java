/*
 * Models a ds:SignatureProperties element holding a list of SignatureProperty structures, built
 * either from a caller's list or by unmarshalling a DOM node. While unmarshalling,
 * putChildStructure keeps only SignatureProperty children. For marshalling, getChildStructures
 * hands back a fresh copy of the list.
 */
package iaik.xml.crypto.dsig;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dom.XmldsigDOMStructure;
import iaik.xml.crypto.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.SignatureProperties;
import javax.xml.crypto.dsig.SignatureProperty;

import org.w3c.dom.Node;

/**
 * The ds:SignatureProperties element.
 */
public class SignaturePropertiesImpl extends XmldsigDOMStructure implements SignatureProperties {

  protected List properties_;

  public SignaturePropertiesImpl(List properties, String id) {
    properties_ = Utils.copyList(properties, SignatureProperty.class, "properties", false, false);
    id_ = id;
  }

  public SignaturePropertiesImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    // The list must exist before unmarshal runs, because putChildStructure adds unmarshalled
    // children to it.
    properties_ = new ArrayList();
    unmarshal(context);
  }

  public String getLocalName() {
    return "SignatureProperties";
  }

  public List getProperties() {
    // A read-only view of the live list, not a copy.
    return Collections.unmodifiableList(properties_);
  }

  protected List getChildStructures() {
    // A copy, so a caller changing it leaves properties_ untouched.
    return new ArrayList(properties_);
  }

  protected void putChildStructure(DOMStructure child) {
    // Any other kind of child structure is skipped without error.
    if (child instanceof SignatureProperty) {
      properties_.add(child);
    }
  }
}
