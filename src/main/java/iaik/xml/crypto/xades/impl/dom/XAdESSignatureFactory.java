/*
 * Chooses the signature implementation for each ds:Signature. New signatures are always
 * XAdESSignatureImpl. Unmarshalling checks the signature's element for XAdES content and falls
 * back to the plain factory otherwise.
 */
package iaik.xml.crypto.xades.impl.dom;

import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;

import org.w3c.dom.Node;

/**
 * The provider's XMLSignatureFactory once XAdES is loaded: new signatures are XAdESSignatures,
 * and so are unmarshalled ones with a ds:Object holding xades:QualifyingProperties.
 */
public class XAdESSignatureFactory extends iaik.xml.crypto.dsig.XMLSignatureFactory {

  public XMLSignature newXMLSignature(SignedInfo si, KeyInfo ki, List objects, String id,
      String signatureValueId) {
    return new XAdESSignatureImpl(si, ki, objects, id, signatureValueId);
  }

  protected XMLSignature unmarshal(Node node, DOMCryptoContext context) throws MarshalException {
    // Only direct ds:Object children of ds:Signature are searched, and only their direct children,
    // so a QualifyingProperties nested deeper, or in another namespace, yields a plain
    // XMLSignature.
    for (Node o = node.getFirstChild(); o != null; o = o.getNextSibling()) {
      if ("Object".equals(o.getLocalName()) && XadesDOMStructure.XMLDSIG_NS.equals(o.getNamespaceURI())) {
        for (Node q = o.getFirstChild(); q != null; q = q.getNextSibling()) {
          if ("QualifyingProperties".equals(q.getLocalName())
              && XadesDOMStructure.XADES_NS.equals(q.getNamespaceURI())) {
            return new XAdESSignatureImpl(context, node);
          }
        }
      }
    }
    // No ds:Object holds xades:QualifyingProperties, so the signature is unmarshalled as a plain
    // one.
    return super.unmarshal(node, context);
  }
}
