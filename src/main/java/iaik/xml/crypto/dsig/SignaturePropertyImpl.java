/*
 * Models a ds:SignatureProperty element: content handled by ContentStructure, plus a Target
 * attribute and an optional Id. The attribute hooks extend the superclass ones: the common
 * attributes are written or read first, then Target.
 */
package iaik.xml.crypto.dsig;

import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.SignatureProperty;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * The ds:SignatureProperty element: content about the signature its Target names.
 */
public class SignaturePropertyImpl extends ContentStructure implements SignatureProperty {

  protected String target_;

  public SignaturePropertyImpl(List content, String target, String id) {
    super(content, false);
    // Only this building constructor enforces a non-null Target. The unmarshalling constructor
    // keeps whatever attribute() returns.
    if (target == null) throw new NullPointerException("Argument 'target' must not be null.");
    target_ = target;
    id_ = id;
  }

  public SignaturePropertyImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(context, node);
  }

  public String getLocalName() {
    return "SignatureProperty";
  }

  public String getTarget() {
    return target_;
  }

  protected void marshalAttributes(DOMCryptoContext context, Element elem) throws MarshalException {
    super.marshalAttributes(context, elem);
    // Passing a null namespace writes Target as an unqualified attribute.
    elem.setAttributeNS(null, "Target", target_);
  }

  protected void unmarshalAttributes(NamedNodeMap attributes, DOMCryptoContext context)
      throws MarshalException {
    super.unmarshalAttributes(attributes, context);
    // Called after the superclass has read the shared attributes.
    target_ = attribute(attributes, "Target");
  }
}
