/*
 * Base for signature elements that name their algorithm in an Algorithm attribute. It holds the
 * URI and optional parameters. The programmatic constructor requires a non-null URI. The
 * unmarshalling constructor reads the attribute and fails when it is absent, so algorithm_ is
 * non-null on every built instance.
 */
package iaik.xml.crypto.dsig;

import iaik.xml.crypto.dom.XmldsigDOMStructure;

import java.security.spec.AlgorithmParameterSpec;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * An element naming its algorithm in the Algorithm attribute (ds:DigestMethod,
 * ds:SignatureMethod).
 */
abstract class AlgorithmMethodImpl extends XmldsigDOMStructure implements AlgorithmMethod {

  /**
   * Algorithm URI; set by the constructor or read from the attribute.
   */
  protected String algorithm_;

  /**
   * Optional parameters; subclasses validate or fill them.
   */
  protected AlgorithmParameterSpec params_;

  AlgorithmMethodImpl(String algorithm, AlgorithmParameterSpec params) {
    if (algorithm == null) throw new NullPointerException("Argument 'algorithm' must not be null.");
    algorithm_ = algorithm;
    params_ = params;
  }

  AlgorithmMethodImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    // unmarshal reaches unmarshalAttributes below, which sets algorithm_ to null when the
    // attribute is missing.
    unmarshal(context);
    if (algorithm_ == null) {
      throw new MarshalException(getLocalName() + " lacks its Algorithm attribute.");
    }
  }

  public String getAlgorithm() {
    return algorithm_;
  }

  public AlgorithmParameterSpec getParameterSpec() {
    return params_;
  }

  protected void marshalAttributes(DOMCryptoContext context, Element elem) throws MarshalException {
    // The inherited step writes Id, when present, before Algorithm.
    super.marshalAttributes(context, elem);
    elem.setAttributeNS(null, "Algorithm", algorithm_);
  }

  protected void unmarshalAttributes(NamedNodeMap attributes, DOMCryptoContext context)
      throws MarshalException {
    super.unmarshalAttributes(attributes, context);
    // attribute() returns null for a missing attribute, and the constructor above turns that into
    // a MarshalException.
    algorithm_ = attribute(attributes, "Algorithm");
  }
}
