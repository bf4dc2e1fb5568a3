/*
 * Filters a node-set lazily, dropping every node inside the ds:Signature element that encloses
 * this transform's ds:Transform element. Input that is not a node-set, or a transform not placed
 * in a signature, is refused.
 */
package iaik.xml.crypto.alg.transform;

import javax.xml.crypto.Data;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.TransformException;

import org.w3c.dom.Node;

/**
 * The enveloped-signature transform: removes the ds:Signature element holding this transform,
 * with all its nodes, from the node-set.
 */
public class EnvelopedSignatureTransformService extends TransformServiceImpl {

  public Data transform(Data data, XMLCryptoContext context) throws TransformException {
    if (!(data instanceof NodeSetData)) {
      throw new TransformException(getAlgorithm() + " takes a node-set as input.");
    }
    Node sig = transformNode_;
    // Walks up from the ds:Transform element to the nearest ancestor-or-self named Signature in
    // the XML Signature namespace.
    while (sig != null && !("Signature".equals(sig.getLocalName())
      && "http://www.w3.org/2000/09/xmldsig#".equals(sig.getNamespaceURI()))) {
      sig = sig.getParentNode();
    }
    if (sig == null) {
      throw new TransformException(getAlgorithm() + " is not marshalled inside a ds:Signature.");
    }
    final Node signature = sig;
    return new FilteredNodeSetData((NodeSetData) data) {
      boolean accept(Node node) {
        // A node is dropped when the signature is the node or any ancestor; parentOf climbs from
        // attributes to their owner elements, so the signature's attributes are dropped too.
        for (Node a = node; a != null; a = parentOf(a)) {
          if (a == signature) return false;
        }
        return true;
      }
    };
  }
}
