/*
 * Implements the XPath Filter 2.0 transform. Parameters arrive either as an
 * XPathFilter2ParameterSpec or as parsed parameter elements, and each setter builds the other form
 * so that spec and params stay index-aligned. transform wraps the input node-set in a
 * FilteredNodeSetData. The first accept call evaluates every expression once and stores the
 * selected nodes. Each node is then kept or dropped by testing whether it or an ancestor is
 * selected, folding the filters in list order.
 */
package iaik.xml.crypto.alg.transform;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dsig.spec.TransformParameterElementImpl;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.filter.impl.dsig.XPathException;

import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.crypto.Data;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.spec.XPathFilter2ParameterSpec;
import javax.xml.crypto.dsig.spec.XPathType;

import org.w3c.dom.Node;

/**
 * XPath Filter 2.0: each expression selects subtrees of the input document, which intersect,
 * subtract or unite with the filter set; the output is the input node-set within that set.
 */
public class XPath2FilterTransformService extends TransformServiceImpl {

  /**
   * Namespace given to the parameter elements built from a spec, and required of incoming
   * parameter elements.
   */
  static final String FILTER2_NS = "http://www.w3.org/2002/06/xmldsig-filter2";

  private XPathFilter2ParameterSpec spec;

  /**
   * One parameter element per XPathType, in the spec's order; transform reads both lists with the
   * same index, so the orders must match.
   */
  private List params;

  protected void setParameterSpec(AlgorithmParameterSpec params)
      throws InvalidAlgorithmParameterException {
    if (!(params instanceof XPathFilter2ParameterSpec)) {
      throw new InvalidAlgorithmParameterException("Transform " + getAlgorithm()
        + " requires an XPathFilter2ParameterSpec.");
    }
    spec = (XPathFilter2ParameterSpec) params;
    this.params = new ArrayList();
    for (Iterator it = spec.getXPathList().iterator(); it.hasNext();) {
      XPathType t = (XPathType) it.next();
      // The Filter attribute value comes from the filter's toString, and the namespace map is
      // copied into a new HashMap.
      this.params.add(new TransformParameterElementImpl(FILTER2_NS, "XPath", "Filter",
        t.getFilter().toString(), t.getExpression(), new HashMap(t.getNamespaceMap())));
    }
  }

  protected void setParameterSpec(List params) throws InvalidAlgorithmParameterException {
    List types = new ArrayList();
    for (Iterator it = params.iterator(); it.hasNext();) {
      Object p = it.next();
      // An object of another class or namespace yields a null filter, which the check below
      // rejects.
      String filter = p instanceof TransformParameterElementImpl
        && FILTER2_NS.equals(((DOMStructure) p).getNamespace())
        ? ((TransformParameterElementImpl) p).getAttributeValue() : null;
      // Attribute values match case-sensitively, so "Intersect" or a missing attribute gives null
      // and is rejected.
      XPathType.Filter f = "intersect".equals(filter) ? XPathType.Filter.INTERSECT
        : "subtract".equals(filter) ? XPathType.Filter.SUBTRACT
        : "union".equals(filter) ? XPathType.Filter.UNION : null;
      if (f == null) {
        throw new InvalidAlgorithmParameterException("Transform " + getAlgorithm()
          + " requires dsig-xpath:XPath elements with a Filter attribute.");
      }
      TransformParameterElementImpl xpath = (TransformParameterElementImpl) p;
      types.add(new XPathType(xpath.getText(), f, xpath.getNamespaces()));
    }
    // An empty parameter list is rejected here, since the loop above never runs for it.
    if (types.isEmpty()) {
      throw new InvalidAlgorithmParameterException("Transform " + getAlgorithm() + " requires parameters.");
    }
    spec = new XPathFilter2ParameterSpec(types);
    // Stores the given list itself rather than a copy.
    this.params = params;
  }

  public List getAlgorithmParameters() {
    return params;
  }

  public AlgorithmParameterSpec getParameterSpec() {
    return spec;
  }

  public Data transform(Data data, XMLCryptoContext context) throws TransformException {
    final List types = spec.getXPathList();
    return new FilteredNodeSetData(nodeSet(data, context)) {
      // One identity map per expression, index-aligned with types; null until the first accept
      // call fills it.
      private List selected;

      boolean accept(Node node) throws TransformException {
        if (selected == null) {
          // the expressions are evaluated once, at the input document's root
          selected = new ArrayList();
          for (int i = 0; i < types.size(); i++) {
            XPathType t = (XPathType) types.get(i);
            // Keyed by reference, so every selected DOM node is its own entry.
            Map set = new IdentityHashMap();
            try {
              Iterator it = XPathTransformService.evaluator(t.getExpression(), t.getNamespaceMap(),
                (DOMStructure) params.get(i)).evaluate(DOMUtils.getOwnerDocument(node));
              while (it.hasNext()) {
                Object n = it.next();
                set.put(n, n);
              }
            } catch (XPathException e) {
              throw new TransformException(e.getMessage(), e);
            }
            selected.add(set);
          }
        }
        // Starting from true, intersect and subtract can only narrow the result and union can only
        // widen it. Example with [intersect A, subtract B, union C] and a node under A, B and C:
        // true&true = true, then &!true = false, then |true = true, so the node is kept.
        boolean in = true;
        for (int i = 0; i < types.size(); i++) {
          Map set = (Map) selected.get(i);
          boolean inSubtree = false;
          // Walks from the node through parentOf until a selected node is found or parentOf
          // returns null, so a node counts as inside when it or any ancestor was selected.
          for (Node a = node; a != null && !inSubtree; a = parentOf(a)) inSubtree = set.containsKey(a);
          XPathType.Filter f = ((XPathType) types.get(i)).getFilter();
          if (f == XPathType.Filter.INTERSECT) in &= inSubtree;
          else if (f == XPathType.Filter.SUBTRACT) in &= !inSubtree;
          else in |= inSubtree;
        }
        return in;
      }
    };
  }
}
