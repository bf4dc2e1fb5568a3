package iaik.xml.crypto.alg.transform;

import iaik.xml.crypto.dom.DOMNodeSetData;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dsig.spec.XSLTTransformParameterImpl;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.filter.impl.dsig.Traverser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.TransformService;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Base of the provider's transform services: parameters come either as a spec or as the list of
 * parameter structures unmarshalled from (and marshalled to) the ds:Transform element.
 */
public abstract class TransformServiceImpl extends TransformService {

  /** The ds:Transform element this service was read from or written to, if any. */
  protected Node transformNode_;

  // By default a transform takes no parameters; services with parameters override these.
  protected void setParameterSpec(AlgorithmParameterSpec params)
      throws InvalidAlgorithmParameterException {
    // Only null passes, so a parameterless transform still accepts init with a null spec.
    if (params != null) throw new InvalidAlgorithmParameterException(getAlgorithm() + " takes no parameters.");
  }

  protected void setParameterSpec(List params) throws InvalidAlgorithmParameterException {
    // The list holds one entry per child element of ds:Transform, so any child element makes a
    // parameterless transform fail.
    if (!params.isEmpty()) throw new InvalidAlgorithmParameterException(getAlgorithm() + " takes no parameters.");
  }

  /** The parameters as a list of {@link DOMStructure}s to marshal. */
  public List getAlgorithmParameters() {
    // A fresh empty list each call, so a caller's changes never reach the service.
    return new ArrayList();
  }

  public AlgorithmParameterSpec getParameterSpec() {
    return null;
  }

  public void init(TransformParameterSpec params) throws InvalidAlgorithmParameterException {
    setParameterSpec(params);
  }

  public void init(XMLStructure parent, XMLCryptoContext context)
      throws InvalidAlgorithmParameterException {
    // The parent must be a DOM structure, or the cast throws ClassCastException.
    transformNode_ = ((javax.xml.crypto.dom.DOMStructure) parent).getNode();
    List params = new ArrayList();
    for (Node n = transformNode_.getFirstChild(); n != null; n = n.getNextSibling()) {
      // Text, comments and other non-element children between parameters are skipped.
      if (n.getNodeType() != Node.ELEMENT_NODE) continue;
      try {
        DOMStructure param = DOMStructure.getInstance(n, (DOMCryptoContext) context);
        // Elements with no specific parameter class are still wrapped and passed on, so the
        // subclass's setParameterSpec decides whether to reject them.
        params.add(param != null ? param : DOMStructure.wrapNode(n));
      } catch (MarshalException e) {
        throw new InvalidAlgorithmParameterException(e.getMessage(), e);
      }
    }
    setParameterSpec(params);
  }

  public void marshalParams(XMLStructure parent, XMLCryptoContext context) throws MarshalException {
    // Recorded here as in init, so the enveloped-signature transform can find its ds:Signature
    // after signing as well as after reading.
    transformNode_ = ((javax.xml.crypto.dom.DOMStructure) parent).getNode();
    for (Iterator it = getAlgorithmParameters().iterator(); it.hasNext();) {
      ((DOMStructure) it.next()).marshal((DOMCryptoContext) context, transformNode_, null);
    }
  }

  /** Writes the result to the stream (node-sets canonicalized inclusively) and returns null. */
  public Data transform(Data data, XMLCryptoContext context, OutputStream os)
      throws TransformException {
    // Checked before transforming, so a null stream fails before any work is done.
    if (os == null) throw new NullPointerException("Argument 'os' must not be null.");
    Data result = transform(data, context);
    try {
      if (result instanceof NodeSetData) {
        // Any result that is not a node-set is taken as an octet stream; another Data type throws
        // ClassCastException.
        os.write(C14NTransformService.canonicalize((NodeSetData) result, false, false, false, null));
      } else {
        ((OctetStreamData) result).getOctetStream().transferTo(os);
      }
    } catch (IOException e) {
      throw new TransformException(e);
    }
    // Null, because the output went to the stream.
    return null;
  }

  public boolean isFeatureSupported(String feature) {
    // Null is rejected even though no feature is supported.
    if (feature == null) throw new NullPointerException("Argument 'feature' must not be null.");
    return false;
  }

  /** The input as node-set; octets are parsed into a document, comments kept. */
  NodeSetData nodeSet(Data data, XMLCryptoContext context) throws TransformException {
    if (data instanceof OctetStreamData) {
      Document doc;
      try {
        doc = DOMUtils.parse(((OctetStreamData) data).getOctetStream(), null, null, context);
      } catch (Exception e) {
        throw new TransformException("Cannot parse transform input. " + e.getMessage(), e);
      }
      return new DOMNodeSetData(new Traverser(doc, true, true));
    } else if (data instanceof NodeSetData) {
      return (NodeSetData) data;
    }
    // A null data fails here with NullPointerException from getClass.
    throw new TransformException("Data of type " + data.getClass().getName() + " not supported by " + getAlgorithm() + ".");
  }

  /** The owner element of an attribute, else the parent. */
  static Node parentOf(Node n) {
    // DOM attributes have no parent node, so ancestor walks must go through the owner element or
    // they stop at the attribute.
    return n.getNodeType() == Node.ATTRIBUTE_NODE ? ((Attr) n).getOwnerElement() : n.getParentNode();
  }

  /**
   * The stylesheet as a stream: XSLT processors refuse DOM stylesheets that are elements
   * (JDK XSLTC) or carry xmlns attributes (Xalan with secure processing). The copy keeps the
   * namespace declarations in scope at the stylesheet.
   */
  static Source stylesheetSource(Node stylesheet) throws TransformException {
    try {
      // The stylesheet is copied into its own document, so serialization writes only the
      // stylesheet and the namespaces it needs.
      Document doc = DOMUtils.newDocument(Boolean.TRUE, null, null);
      new XSLTTransformParameterImpl(stylesheet).marshal(null, doc, null);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      DOMUtils.serialize(doc, out);
      Document owner = DOMUtils.getOwnerDocument(stylesheet);
      // The owner document's URI is the system id, so relative imports and includes resolve
      // against the stylesheet's document.
      return new StreamSource(new ByteArrayInputStream(out.toByteArray()), owner.getDocumentURI());
    } catch (Exception e) {
      throw new TransformException("Cannot read the stylesheet. " + e.getMessage(), e);
    }
  }

  /** A node-set holding the nodes of another one that a filter accepts; evaluated lazily. */
  abstract static class FilteredNodeSetData implements NodeSetData {

    private final NodeSetData input;

    FilteredNodeSetData(NodeSetData input) {
      this.input = input;
    }

    abstract boolean accept(Node node) throws TransformException;

    public Iterator iterator() {
      final Iterator it = input.iterator();
      return new Iterator() {
        private Node next;

        public boolean hasNext() {
          // Pulls input nodes until one is accepted. The node is held in next, so repeated hasNext
          // calls consume nothing more.
          while (next == null && it.hasNext()) {
            Node n = (Node) it.next();
            try {
              if (accept(n)) next = n;
            } catch (TransformException e) {
              // Iterator methods cannot throw checked exceptions, so filter failures surface as
              // IllegalStateException.
              throw new IllegalStateException(e.getMessage(), e);
            }
          }
          return next != null;
        }

        public Object next() {
          // next fills the lookahead itself, so it works without a prior hasNext.
          if (!hasNext()) throw new NoSuchElementException();
          Node n = next;
          next = null;
          return n;
        }
      };
    }
  }
}
