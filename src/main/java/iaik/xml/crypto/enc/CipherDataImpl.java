/*
 * Holds the cipher text of an xenc:CipherData element, either inline as bytes in a CipherValue
 * child or through a CipherReferenceImpl child. When a reference is set, it takes precedence both
 * when reading the cipher data and when marshalling, where it suppresses the CipherValue.
 * Unmarshalling lets the inherited machinery pass a CipherReference child in through
 * putChildStructure, then reads any CipherValue itself.
 */
package iaik.xml.crypto.enc;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dom.XencDOMStructure;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.enc.CipherData;
import javax.xml.crypto.enc.XMLDecryptContext;
import javax.xml.crypto.enc.XMLEncryptionException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The xenc:CipherData element: the cipher text in its CipherValue, or a CipherReference to it.
 */
public class CipherDataImpl extends XencDOMStructure implements CipherData {

  protected byte[] cipherValue_;

  protected CipherReferenceImpl cipherReference_;

  public CipherDataImpl(CipherReferenceImpl cipherReference) {
    // A null reference gives an inline structure whose bytes are supplied later through
    // setCipherText.
    cipherReference_ = cipherReference;
  }

  public CipherDataImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    unmarshal(context);
    // Runs after unmarshal, so cipherReference_ is already set if a CipherReference child was
    // found. An element with neither child is rejected.
    Element value = child((Element) node, XMLENC_NS, "CipherValue");
    if (value != null) {
      cipherValue_ = getBytesFromElement(value);
    } else if (cipherReference_ == null) {
      throw new MarshalException("CipherData lacks its CipherValue or CipherReference.");
    }
  }

  public String getLocalName() {
    return "CipherData";
  }

  public byte[] getValue() {
    // Returns the stored array itself, not a copy.
    return cipherValue_;
  }

  public void setCipherText(byte[] cipherText) {
    cipherValue_ = cipherText;
  }

  /** The cipher text, from the CipherValue or dereferenced through the CipherReference. */
  public InputStream getCipherData(XMLDecryptContext context) throws XMLEncryptionException {
    // If both a reference and bytes are present, the reference is used.
    return cipherReference_ != null ? cipherReference_.dereference(context)
      : new ByteArrayInputStream(cipherValue_);
  }

  protected Element marshalElement(DOMCryptoContext context, Node parent, Node nextSibling)
      throws MarshalException {
    Element el = super.marshalElement(context, parent, nextSibling);
    if (cipherReference_ == null) {
      // When a reference is set, no CipherValue is written, even if cipher text was set.
      addBytesToElement(appendChild(el, XMLENC_NS, "CipherValue"), cipherValue_, context);
    }
    return el;
  }

  protected List getChildStructures() {
    List children = new ArrayList();
    // Only the reference is a child structure. The CipherValue is written and read directly by
    // this class.
    if (cipherReference_ != null) {
      children.add(cipherReference_);
    }
    return children;
  }

  protected void putChildStructure(DOMStructure child) {
    // Child structures of any other type are ignored.
    if (child instanceof CipherReferenceImpl) {
      cipherReference_ = (CipherReferenceImpl) child;
    }
  }
}
