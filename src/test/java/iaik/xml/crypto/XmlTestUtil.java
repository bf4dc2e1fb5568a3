/*
 * Static helpers shared by the XML provider tests. They parse UTF-8 strings into DOM documents,
 * wrap a subtree as a node-set, build sign and validate contexts, fetch XSecProvider's
 * TransformService for an algorithm and initialize it, convert between strings and octet-stream
 * Data, and build a DOMURIReference from a URI and a here node.
 */
package iaik.xml.crypto;

import iaik.xml.crypto.dom.DOMNodeSetData;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.filter.impl.dsig.Traverser;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.spec.SecretKeySpec;
import javax.xml.crypto.Data;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMURIReference;
import javax.xml.crypto.dsig.TransformService;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/** Shared helper of the XML provider tests: documents, node-sets, contexts and transforms. */
public class XmlTestUtil {

  public static final String DSIG = "http://www.w3.org/2000/09/xmldsig#";

  public static Document parse(String xml) throws Exception {
    return DOMUtils.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
  }

  /** The node and its subtree, with or without comments. */
  public static NodeSetData nodes(Node root, boolean comments) {
    // Each call wraps a new Traverser that starts at root.
    return new DOMNodeSetData(new Traverser(root, comments, true));
  }

  public static XMLCryptoContext validateContext(Node node) {
    return new DOMValidateContext(new SecretKeySpec(new byte[16], "AES"), node);
  }

  public static DOMSignContext signContext(Node parent) {
    return new DOMSignContext(new SecretKeySpec(new byte[16], "AES"), parent);
  }

  /** The XSecProvider's service for the algorithm, initialized with the spec. */
  public static TransformService service(String alg, AlgorithmParameterSpec spec) throws Exception {
    // The provider is passed explicitly, so no other installed provider can answer for the
    // algorithm. The spec must be a TransformParameterSpec or null, or the cast throws.
    TransformService ts = TransformService.getInstance(alg, "DOM", XSecProvider.getInstance());
    ts.init((TransformParameterSpec) spec);
    return ts;
  }

  public static String string(Data data) throws Exception {
    // Works only for OctetStreamData results, since any other Data fails the cast, and it reads
    // the whole stream as UTF-8.
    return new String(((OctetStreamData) data).getOctetStream().readAllBytes(), StandardCharsets.UTF_8);
  }

  public static OctetStreamData octets(String s) {
    return new OctetStreamData(new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8)));
  }

  public static DOMURIReference ref(final String uri, final Node here) {
    // The type is null, so only the URI and the here node take part in dereferencing.
    return new DOMURIReference() {
      public Node getHere() {
        return here;
      }

      public String getURI() {
        return uri;
      }

      public String getType() {
        return null;
      }
    };
  }
}
