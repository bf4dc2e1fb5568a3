/*
 * Adds to the plain signature a lookup of its QualifyingProperties. Both constructors defer to
 * XMLSignatureImpl, and each call of the lookup walks the ds:Object contents again.
 */
package iaik.xml.crypto.xades.impl.dom;

import iaik.xml.crypto.dsig.XMLSignatureImpl;
import iaik.xml.crypto.xades.QualifyingProperties;
import iaik.xml.crypto.xades.XAdESSignature;

import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;

import org.w3c.dom.Node;

/**
 * A ds:Signature whose QualifyingProperties are the content of one of its ds:Objects.
 */
public class XAdESSignatureImpl extends XMLSignatureImpl implements XAdESSignature {

  public XAdESSignatureImpl(SignedInfo signedInfo, KeyInfo keyInfo, List objects, String id,
      String signatureValueId) {
    super(signedInfo, keyInfo, objects, id, signatureValueId);
  }

  public XAdESSignatureImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(context, node);
  }

  public QualifyingProperties getQualifyingProperties() {
    // The first match wins, in order of the objects and then of each object's content; a content
    // item counts only if it is a QualifyingProperties object, not a bare DOM node of that
    // element.
    for (Iterator it = objects_.iterator(); it.hasNext();) {
      for (Iterator c = ((XMLObject) it.next()).getContent().iterator(); c.hasNext();) {
        Object o = c.next();
        if (o instanceof QualifyingProperties) {
          return (QualifyingProperties) o;
        }
      }
    }
    return null;
  }
}
