/*
 * Models a ds:Object element: content handled by ContentStructure, plus optional Id, MimeType and
 * Encoding values, each of which may be null. The attribute hooks call the superclass first, then
 * write or read MimeType and Encoding.
 */
package iaik.xml.crypto.dsig;

import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.XMLObject;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * The ds:Object element.
 */
public class XMLObjectImpl extends ContentStructure implements XMLObject {

  protected String mimeType_, encoding_;

  public XMLObjectImpl(List content, String id, String mimeType, String encoding) {
    // Passes true to ContentStructure, where SignaturePropertyImpl passes false. The meaning of
    // this flag lies in ContentStructure.
    super(content, true);
    id_ = id;
    mimeType_ = mimeType;
    encoding_ = encoding;
  }

  public XMLObjectImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(context, node);
  }

  public String getLocalName() {
    return "Object";
  }

  public String getMimeType() {
    return mimeType_;
  }

  public String getEncoding() {
    return encoding_;
  }

  protected void marshalAttributes(DOMCryptoContext context, Element elem) throws MarshalException {
    super.marshalAttributes(context, elem);
    // Written after the superclass attributes, through the shared setAttribute helper.
    setAttribute(elem, "MimeType", mimeType_);
    setAttribute(elem, "Encoding", encoding_);
  }

  protected void unmarshalAttributes(NamedNodeMap attributes, DOMCryptoContext context)
      throws MarshalException {
    super.unmarshalAttributes(attributes, context);
    // Each value is whatever attribute() returns for that name.
    mimeType_ = attribute(attributes, "MimeType");
    encoding_ = attribute(attributes, "Encoding");
  }
}
