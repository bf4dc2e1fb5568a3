/*
 * Implements the XPath filtering transform, which holds a single ds:XPath parameter. Either setter
 * fills both the spec and a one-element parameter list. transform builds one evaluator for the
 * expression and keeps each input node for which it evaluates to true. The static evaluator helper
 * is also used by the Filter 2.0 transform.
 */
package iaik.xml.crypto.alg.transform;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dsig.spec.TransformParameterElementImpl;
import iaik.xml.filter.impl.dsig.XPathEvaluator;
import iaik.xml.filter.impl.dsig.XPathException;

import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.spec.XPathFilterParameterSpec;

import org.w3c.dom.Node;

/**
 * The XPath filtering transform (REC-xpath-19991116): keeps the nodes of the input for which
 * the expression, evaluated with the node as context, is true.
 */
public class XPathTransformService extends TransformServiceImpl {

  /**
   * Namespace of the ds:XPath parameter element, used when one is built and required when one is
   * accepted.
   */
  static final String XMLDSIG_NS = "http://www.w3.org/2000/09/xmldsig#";

  private XPathFilterParameterSpec spec;

  /**
   * After either setter, this holds exactly one parameter element.
   */
  private List params;

  protected void setParameterSpec(AlgorithmParameterSpec params)
      throws InvalidAlgorithmParameterException {
    if (!(params instanceof XPathFilterParameterSpec)) {
      throw new InvalidAlgorithmParameterException("Transform " + getAlgorithm()
        + " requires an XPathFilterParameterSpec.");
    }
    spec = (XPathFilterParameterSpec) params;
    this.params = new ArrayList();
    // No Filter attribute name or value applies to this transform, so both are null; the namespace
    // map is copied.
    this.params.add(new TransformParameterElementImpl(XMLDSIG_NS, "XPath", null, null,
      spec.getXPath(), new HashMap(spec.getNamespaceMap())));
  }

  protected void setParameterSpec(List params) throws InvalidAlgorithmParameterException {
    // Rejects any list other than exactly one element in the XML Signature namespace, for example
    // two elements or a Filter 2.0 XPath element.
    if (params.size() != 1 || !(params.get(0) instanceof TransformParameterElementImpl)
      || !XMLDSIG_NS.equals(((DOMStructure) params.get(0)).getNamespace())) {
      throw new InvalidAlgorithmParameterException("Transform " + getAlgorithm()
        + " requires one ds:XPath element.");
    }
    TransformParameterElementImpl xpath = (TransformParameterElementImpl) params.get(0);
    spec = new XPathFilterParameterSpec(xpath.getText(), xpath.getNamespaces());
    this.params = params;
  }

  public List getAlgorithmParameters() {
    return params;
  }

  public AlgorithmParameterSpec getParameterSpec() {
    return spec;
  }

  /** An evaluator with here() bound to the parameter element. */
  static XPathEvaluator evaluator(String expr, java.util.Map namespaces, DOMStructure param)
      throws TransformException {
    try {
      // The namespace map is copied into a Hashtable, which throws NullPointerException on a null
      // prefix or URI rather than a TransformException.
      return XPathEvaluator.newXPathEvaluator(expr, param.getNode(), new Hashtable(namespaces), null);
    } catch (XPathException e) {
      throw new TransformException(e.getMessage(), e);
    }
  }

  public Data transform(Data data, XMLCryptoContext context) throws TransformException {
    // The evaluator is created once per transform call, before any node is filtered, and shared by
    // every accept call.
    final XPathEvaluator xpath = evaluator(spec.getXPath(), spec.getNamespaceMap(), (DOMStructure) params.get(0));
    return new FilteredNodeSetData(nodeSet(data, context)) {
      boolean accept(Node node) throws TransformException {
        try {
          // A per-node evaluation failure is wrapped, so iterating the output node-set can throw
          // TransformException.
          return xpath.evaluateBoolean(node);
        } catch (XPathException e) {
          throw new TransformException(e.getMessage(), e);
        }
      }
    };
  }
}
