/*
 * Builds or reads the xades:SignatureTimeStamp property and supplies the bytes its token must
 * cover: the signature's ds:SignatureValue element, canonicalized by the inherited canonicalize.
 * Both constructors leave the method, Id and token to the base class.
 */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.SignatureTimeStamp;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;

import org.w3c.dom.Node;

/**
 * The xades:SignatureTimeStamp element: a time-stamp over the canonicalized ds:SignatureValue.
 */
public class SignatureTimeStampImpl extends XAdESTimeStampImpl implements SignatureTimeStamp {

  public SignatureTimeStampImpl(CanonicalizationMethod canonicalizationMethod, String id) {
    super(canonicalizationMethod, id);
  }

  public SignatureTimeStampImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(context, node);
  }

  public String getLocalName() {
    return "SignatureTimeStamp";
  }

  public byte[] getTimeStampedData(XMLSignature signature, XMLCryptoContext context)
      throws XMLSignatureException {
    // The cast needs the signature value to be a DOMStructure, or a ClassCastException follows.
    // Passing its element node makes canonicalize traverse it with its whole subtree and comments.
    return canonicalize(((DOMStructure) signature.getSignatureValue()).getNode(), context);
  }
}
