/*
 * Concrete ds:Transforms element in the XML Signature namespace. Construction and transform
 * handling live in TransformsType; this class only fixes the namespace and prepares an empty list
 * before unmarshalling.
 */
package iaik.xml.crypto.dsig;

import java.util.ArrayList;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

/**
 * The ds:Transforms element.
 */
public class TransformsImpl extends TransformsType {

  public TransformsImpl(List transforms) {
    super(transforms);
  }

  public TransformsImpl(List appliedTransforms, List transforms) {
    super(appliedTransforms, transforms);
  }

  public TransformsImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    transforms_ = new ArrayList();
    unmarshal(context);
  }

  public String getNamespace() {
    return "http://www.w3.org/2000/09/xmldsig#";
  }
}
