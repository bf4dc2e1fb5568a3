package iaik.xml.crypto.dsig;

import iaik.xml.crypto.dom.XmldsigDOMStructure;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLValidateContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The ds:SignatureValue element of an XMLSignatureImpl.
 */
public class SignatureValueImpl extends XmldsigDOMStructure implements XMLSignature.SignatureValue {

  protected byte[] value_;

  /** The signature this value belongs to; it validates the value. */
  XMLSignatureImpl signature_;

  private Boolean validity_;

  public SignatureValueImpl(String id, XMLSignatureImpl signature) {
    id_ = id;
    signature_ = signature;
  }

  public SignatureValueImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    unmarshal(context);
    // The bytes are read after unmarshal. This constructor does not set signature_, so validate
    // needs it assigned before it is called.
    value_ = getBytesFromElement((Element) node);
  }

  public String getLocalName() {
    return "SignatureValue";
  }

  public byte[] getValue() {
    // A copy, so callers cannot alter the stored value.
    return value_ == null ? null : value_.clone();
  }

  /** Verifies the value over the canonicalized SignedInfo; the result is kept. */
  public boolean validate(XMLValidateContext context) throws XMLSignatureException {
    if (context == null) throw new NullPointerException("Argument 'context' must not be null.");
    // The first outcome is kept. Later calls, even with another context, return it without
    // verifying again.
    if (validity_ == null) {
      validity_ = Boolean.valueOf(signature_.validateSignatureValue(context));
    }
    return validity_.booleanValue();
  }

  /** Sets the value and writes it into the marshalled element. */
  void setValue(byte[] value, DOMCryptoContext context) throws MarshalException {
    value_ = value;
    // The element must already be marshalled, since its node receives the bytes.
    setBytes((Element) getNode(), value, context);
  }
}
