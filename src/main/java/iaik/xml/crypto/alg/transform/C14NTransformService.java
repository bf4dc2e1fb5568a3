/*
 * Turns its input into canonical octets. transform first gets a node-set, parsing octets if
 * needed, and canonicalize feeds it to the Canonicalizer with comments, exclusive mode and version
 * 1.1 chosen from the algorithm URI. Parameters exist only for the exclusive variants and are held
 * in two matching forms, the ExcC14NParameterSpec in spec and the InclusiveNamespaces structure
 * list in params; each setter derives one from the other. TransformServiceImpl also calls
 * canonicalize to write node-set results to a stream.
 */
package iaik.xml.crypto.alg.transform;

import iaik.xml.crypto.dsig.spec.TransformParameterElementImpl;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.filter.impl.dsig.Canonicalizer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.ExcC14NParameterSpec;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Canonical XML 1.0, Exclusive XML Canonicalization 1.0 and Canonical XML 1.1, each with and
 * without comments, as the algorithm URI tells.
 */
public class C14NTransformService extends TransformServiceImpl {

  /**
   * Exclusive canonicalization namespace: the prefix of the exclusive algorithm URIs and the
   * namespace of the InclusiveNamespaces element.
   */
  private static final String EXC_NS = "http://www.w3.org/2001/10/xml-exc-c14n#";

  /**
   * Null when no parameters are set, otherwise always an ExcC14NParameterSpec, which the casts
   * below rely on.
   */
  private C14NMethodParameterSpec spec;

  private List params = new ArrayList();

  private boolean exclusive() {
    return getAlgorithm().startsWith(EXC_NS);
  }

  protected void setParameterSpec(AlgorithmParameterSpec params)
      throws InvalidAlgorithmParameterException {
    // A non-null spec is accepted only for an exclusive URI and only as ExcC14NParameterSpec; an
    // inclusive algorithm refuses every spec.
    if (params != null && !(exclusive() && params instanceof ExcC14NParameterSpec)) {
      throw new InvalidAlgorithmParameterException("Parameters " + params.getClass().getName()
        + " not supported by " + getAlgorithm() + ".");
    }
    spec = (C14NMethodParameterSpec) params;
    this.params = new ArrayList();
    // An empty prefix list marshals no element, so params stays empty; prefixes [ds, xs] give the
    // PrefixList value "ds xs".
    if (spec != null && !((ExcC14NParameterSpec) spec).getPrefixList().isEmpty()) {
      this.params.add(new TransformParameterElementImpl(EXC_NS, "InclusiveNamespaces", "PrefixList",
        String.join(" ", ((ExcC14NParameterSpec) spec).getPrefixList()), null, null));
    }
  }

  /**
   * An empty list clears spec; the only other accepted form is one InclusiveNamespaces element on
   * an exclusive URI.
   */
  protected void setParameterSpec(List params) throws InvalidAlgorithmParameterException {
    if (params.isEmpty()) {
      spec = null;
    } else if (exclusive() && params.size() == 1 && params.get(0) instanceof TransformParameterElementImpl
      && "InclusiveNamespaces".equals(((TransformParameterElementImpl) params.get(0)).getLocalName())) {
      String prefixes = ((TransformParameterElementImpl) params.get(0)).getAttributeValue();
      // A missing or blank PrefixList gives an empty list; otherwise the trimmed value is split on
      // whitespace, so " a  b " becomes [a, b].
      prefixes = prefixes == null ? "" : prefixes.trim();
      spec = new ExcC14NParameterSpec(prefixes.length() == 0 ? Collections.EMPTY_LIST
        : Arrays.asList(prefixes.split("\\s+")));
    } else {
      throw new InvalidAlgorithmParameterException("AlgorithmParameters not supported by "
        + getAlgorithm() + ".");
    }
    // The structures are kept as received, so marshalParams writes the same ones back.
    this.params = params;
  }

  public List getAlgorithmParameters() {
    return params;
  }

  public AlgorithmParameterSpec getParameterSpec() {
    return spec;
  }

  public Data transform(Data data, XMLCryptoContext context) throws TransformException {
    String alg = getAlgorithm();
    NodeSetData nodes = nodeSet(data, context);
    // Only exclusive URIs can have a spec, so inclusive ones pass null, and canonicalize drops the
    // list unless exclusive.
    List prefixes = spec == null ? null : ((ExcC14NParameterSpec) spec).getPrefixList();
    // A #WithComments suffix keeps comments, and the Canonical XML 1.1 namespace prefix selects
    // version 1.1.
    return new OctetStreamData(new ByteArrayInputStream(canonicalize(nodes,
      alg.endsWith("#WithComments"), exclusive(), alg.startsWith("http://www.w3.org/2006/12/xml-c14n11"),
      prefixes)));
  }

  /**
   * Canonicalizes a node-set. The Canonicalizer takes an element's own xmlns attributes as its
   * namespace nodes, so the declarations in scope are distributed over the document meanwhile.
   */
  static byte[] canonicalize(NodeSetData data, boolean withComments, boolean exclusive,
      boolean c14n11, List prefixes) throws TransformException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    final Iterator it = data.iterator();
    // An empty node-set yields zero bytes and leaves the document untouched.
    if (!it.hasNext()) return out.toByteArray();
    final Node first = (Node) it.next();
    Document doc = DOMUtils.getOwnerDocument(first);
    // Declarations are distributed only when the document has a root element; the returned list of
    // added ones drives the cleanup in finally.
    List added = doc.getDocumentElement() == null ? new ArrayList()
      : DOMUtils.distributeNSDeclarations(doc.getDocumentElement());
    try {
      // Puts the first node, already taken to find the document, back in front of the rest so the
      // Canonicalizer sees the whole node-set in order.
      Iterator all = new Iterator() {
        private Node head = first;

        public boolean hasNext() {
          return head != null || it.hasNext();
        }

        public Object next() {
          Node n = head;
          head = null;
          return n != null ? n : it.next();
        }
      };
      Canonicalizer c = new Canonicalizer(all, withComments, exclusive, c14n11,
        exclusive ? prefixes : null);
      // processNextNode returns output piece by piece and null once done.
      for (byte[] b; (b = c.processNextNode()) != null;) {
        out.write(b, 0, b.length);
      }
    } catch (RuntimeException e) {
      // The finally block still withdraws the added declarations, so the caller's DOM does not
      // keep them after a failure.
      throw new TransformException("Canonicalization failed. " + e.getMessage(), e);
    } finally {
      if (!added.isEmpty()) DOMUtils.withdrawDistributedNSDeclarations(doc.getDocumentElement(), added);
    }
    return out.toByteArray();
  }
}
