/*
 * Exercises the provider's transform services one at a time and chained through TransformsImpl.
 * Covered are Base64, enveloped signature, XPath, XPath Filter 2.0, canonicalization, marshalling
 * a chain to ds:Transforms and reading it back, and the signing-time step that turns a node-set
 * into octets. DOC holds an empty ds:Signature with a ds:Reference, so transforms marshalled under
 * that Reference can find their enclosing signature.
 */
package iaik.xml.crypto.dsig;

import static iaik.xml.crypto.XmlTestUtil.*;
import static org.junit.jupiter.api.Assertions.*;

import iaik.xml.crypto.dom.DOMStructure;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.crypto.Data;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.spec.ExcC14NParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.crypto.dsig.spec.XPathFilter2ParameterSpec;
import javax.xml.crypto.dsig.spec.XPathFilterParameterSpec;
import javax.xml.crypto.dsig.spec.XPathType;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** The transform services the provider registers, alone and chained in ds:Transforms. */
class TransformsImplTest {

  /**
   * xmlns:p is declared on r and used nowhere, so whether it survives tells exclusive
   * canonicalization apart from inclusive.
   */
  static final String DOC = "<r xmlns=\"urn:r\" xmlns:p=\"urn:p\"><a>1<b>2</b></a><c/><ds:Signature xmlns:ds=\"" + DSIG
    + "\"><ds:SignedInfo><ds:Reference/></ds:SignedInfo></ds:Signature></r>";

  static Element reference(Document doc) {
    // The only ds:Reference in DOC; transforms marshalled under it sit inside ds:Signature.
    return (Element) doc.getElementsByTagNameNS(DSIG, "Reference").item(0);
  }

  /**
   * Octet results are compared as text as they are; node-sets are canonicalized with inclusive
   * C14N first.
   */
  static String c14n(Data data, XMLCryptoContext ctx) throws Exception {
    return data instanceof OctetStreamData ? string(data)
      : string(service(CanonicalizationMethod.INCLUSIVE, null).transform(data, ctx));
  }

  /** Base64 decodes octets and the text of a node-set. */
  @Test
  void base64() throws Exception {
    // The text is split by a comment and a line break, and decoding the node-set must still give
    // the same bytes as the plain octets.
    Document doc = parse("<d>aGVs<!--c-->\nbG8=</d>");
    XMLCryptoContext ctx = validateContext(doc);
    assertEquals("hello", string(service(Transform.BASE64, null).transform(octets("aGVs\nbG8="), ctx)));
    assertEquals("hello", string(service(Transform.BASE64, null).transform(nodes(doc, true), ctx)));
    java.io.ByteArrayOutputStream os = new java.io.ByteArrayOutputStream();
    // With an output stream given, the result goes to the stream and transform returns null.
    assertNull(service(Transform.BASE64, null).transform(octets("aGVsbG8="), ctx, os));
    assertEquals("hello", os.toString());
  }

  /** Enveloped signature, and XPath with here() and namespace nodes, remove the ds:Signature. */
  @Test
  void envelopedAndXPath() throws Exception {
    Document doc = parse(DOC);
    // The context is rooted at the Reference, so marshalled transforms land inside ds:Signature.
    DOMSignContext ctx = signContext(reference(doc));
    // All of r except the ds:Signature, in inclusive form with both declarations kept.
    String expected = "<r xmlns=\"urn:r\" xmlns:p=\"urn:p\"><a>1<b>2</b></a><c></c></r>";
    TransformImpl enveloped = new TransformImpl(Transform.ENVELOPED, (TransformParameterSpec) null);
    // Marshalling under the Reference is what lets the transform find the signature to remove; the
    // instance that is never marshalled, below, throws.
    enveloped.marshal(ctx, reference(doc), null);
    assertEquals(expected, c14n(enveloped.transform(nodes(doc, false), ctx), ctx));
    // A node is kept only if adding the signature around here() raises the count of its Signature
    // ancestors-or-self. For nodes inside that signature the union adds nothing, so the comparison
    // is false and they are dropped.
    TransformImpl xpath = new TransformImpl(Transform.XPATH, new XPathFilterParameterSpec(
      "count(ancestor-or-self::ds:Signature | here()/ancestor::ds:Signature[1]) > count(ancestor-or-self::ds:Signature)",
      Map.of("ds", DSIG)));
    // here() refers to the XPath element this marshal writes, so marshalling must come before
    // transform.
    xpath.marshal(ctx, reference(doc), null);
    assertEquals(expected, c14n(xpath.transform(nodes(doc, false), ctx), ctx));
    // outside a signature the enveloped transform has nothing to remove
    assertThrows(javax.xml.crypto.dsig.TransformException.class, () -> new TransformImpl(Transform.ENVELOPED, (TransformParameterSpec) null)
      .transform(nodes(doc, false), ctx));
  }

  /** XPath Filter 2.0: intersect, subtract and union of subtrees, in order. */
  @Test
  void xpathFilter2() throws Exception {
    Document doc = parse(DOC);
    XMLCryptoContext ctx = validateContext(doc);
    Map ns = Map.of("r", "urn:r");
    XPathType b = new XPathType("//r:b", XPathType.Filter.SUBTRACT, ns);
    // Applied in order from the whole document: intersect with a's subtree keeps a, 1, b and 2;
    // subtracting b's subtree leaves a with 1; the union adds c.
    Data out = service(Transform.XPATH2, new XPathFilter2ParameterSpec(List.of(new XPathType("//r:a", XPathType.Filter.INTERSECT, ns), b,
      new XPathType("//r:c", XPathType.Filter.UNION, ns)))).transform(nodes(doc, false), ctx);
    // Each top element of the subset carries the declarations in scope from r, as inclusive C14N
    // writes them.
    assertEquals("<a xmlns=\"urn:r\" xmlns:p=\"urn:p\">1</a><c xmlns=\"urn:r\" xmlns:p=\"urn:p\"></c>", c14n(out, ctx));
    // sibling parameter elements of the same document are all taken
    Element root = parse("<r><h xmlns:f=\"" + Transform.XPATH2 + "\"><f:XPath Filter=\"intersect\">//a</f:XPath>"
      + "<f:XPath Filter=\"subtract\">//b</f:XPath></h></r>").getDocumentElement();
    // The DOMStructure wraps only the first f:XPath element.
    TransformImpl t = new TransformImpl(Transform.XPATH2, new javax.xml.crypto.dom.DOMStructure(root.getFirstChild().getFirstChild()));
    t.marshal(signContext(root), root, null);
    assertEquals(2, ((XPathFilter2ParameterSpec) t.getParameterSpec()).getXPathList().size());
  }

  /** Octets become a node-set with comments for XPath and XPath Filter 2.0, so C14N#WithComments keeps them. */
  @Test
  void octetsToNodeSetKeepComments() throws Exception {
    XMLCryptoContext ctx = validateContext(parse("<a/>"));
    // With-comments canonicalization as the last step shows whether the comment survived the
    // filter.
    TransformImpl c14n = new TransformImpl(CanonicalizationMethod.INCLUSIVE_WITH_COMMENTS, (TransformParameterSpec) null);
    // The XPath expression 1 is true for every node, and a union with / keeps the whole document,
    // so neither filter removes anything.
    for (TransformImpl filter : List.of(new TransformImpl(Transform.XPATH, new XPathFilterParameterSpec("1")),
        new TransformImpl(Transform.XPATH2, new XPathFilter2ParameterSpec(List.of(new XPathType("/", XPathType.Filter.UNION)))))) {
      assertEquals("<d><!--c-->x</d>", string(new TransformsImpl(List.of(filter, c14n)).applyTransforms(ctx, octets("<d><!--c-->x</d>"))));
    }
  }

  /** A chain marshalled into ds:Transforms, unmarshalled again and applied. */
  @Test
  void chainMarshalUnmarshalApply() throws Exception {
    Document doc = parse(DOC);
    DOMSignContext sign = signContext(reference(doc));
    // The marshalled ds:Transforms and ds:Transform elements get the ds prefix.
    sign.setDefaultNamespacePrefix("ds");
    List list = new ArrayList(List.of(new TransformImpl(Transform.ENVELOPED, (TransformParameterSpec) null),
      new TransformImpl(Transform.XPATH2, new XPathFilter2ParameterSpec(List.of(new XPathType("//r:b", XPathType.Filter.SUBTRACT, Map.of("r", "urn:r"))))),
      new TransformImpl(CanonicalizationMethod.EXCLUSIVE, new ExcC14NParameterSpec(List.of("p")))));
    // The returned node is the new ds:Transforms element under the Reference.
    Element transforms = (Element) new TransformsImpl(list).marshal(sign, reference(doc), null);
    assertEquals(3, transforms.getElementsByTagNameNS(DSIG, "Transform").getLength());
    // The InclusiveNamespaces parameter element is in the exclusive C14N algorithm's namespace and
    // lists the prefixes in PrefixList.
    assertEquals("p", ((Element) transforms.getElementsByTagNameNS(CanonicalizationMethod.EXCLUSIVE, "InclusiveNamespaces").item(0)).getAttribute("PrefixList"));

    XMLCryptoContext validate = validateContext(doc);
    // Read back through the provider's DOMStructure factory, which must yield a TransformsImpl.
    TransformsImpl read = (TransformsImpl) DOMStructure.getInstance(transforms, (javax.xml.crypto.dom.DOMCryptoContext) validate);
    List read3 = read.getTransforms();
    assertEquals(CanonicalizationMethod.EXCLUSIVE, ((Transform) read3.get(2)).getAlgorithm());
    assertEquals(List.of("p"), ((ExcC14NParameterSpec) ((Transform) read3.get(2)).getParameterSpec()).getPrefixList());
    java.io.ByteArrayOutputStream debug = new java.io.ByteArrayOutputStream();
    // With this property set, applying the chain writes a trace to the stream that numbers
    // transforms from 1.
    validate.setProperty("iaik.xml.crypto.debug.OutputStream", debug);
    // Enveloped drops the signature, the filter drops b, and exclusive C14N keeps xmlns:p only
    // because p is in the prefix list.
    assertEquals("<r xmlns=\"urn:r\" xmlns:p=\"urn:p\"><a>1</a><c></c></r>", string(read.applyTransforms(validate, nodes(doc, false))));
    assertTrue(debug.toString().contains("Transform 3 (" + CanonicalizationMethod.EXCLUSIVE + ")"));

    // Limit of two transforms, so reading the three-transform element again must fail with
    // MarshalException.
    validate.setProperty("iaik.xml.crypto.dsig.TransformsType.maxNumOfTransforms", Integer.valueOf(2));
    assertThrows(javax.xml.crypto.MarshalException.class, () -> DOMStructure.getInstance(transforms, (javax.xml.crypto.dom.DOMCryptoContext) validate));
  }

  /** While signing, a node-set result is turned into octets; the hook property writes that step into the signature. */
  @Test
  void signingExpatiatesNodeSet() throws Exception {
    Document doc = parse(DOC);
    DOMSignContext sign = signContext(reference(doc));
    // A single enveloped transform, whose result is a node-set.
    TransformsImpl transforms = new TransformsImpl(new ArrayList(List.of(new TransformImpl(Transform.ENVELOPED, (TransformParameterSpec) null))));
    Element el = (Element) transforms.marshal(sign, reference(doc), null);
    // Without the property the node-set still becomes octets that keep the unused xmlns:p, and
    // ds:Transforms keeps its single Transform.
    assertEquals("<r xmlns=\"urn:r\" xmlns:p=\"urn:p\"><a>1<b>2</b></a><c></c></r>", string(transforms.applyTransforms(sign, nodes(doc, false))));
    assertEquals(1, el.getElementsByTagNameNS(DSIG, "Transform").getLength());

    sign.put(sign, new ArrayList());
    // Naming exclusive C14N as the conversion drops the unused xmlns:p. It appends a matching
    // ds:Transform both to the marshalled element and to the transform list.
    sign.setProperty("iaik.xml.crypto#NodeSetData2OctetStreamData", CanonicalizationMethod.EXCLUSIVE);
    assertEquals("<r xmlns=\"urn:r\"><a>1<b>2</b></a><c></c></r>", string(transforms.applyTransforms(sign, nodes(doc, false))));
    Element added = (Element) el.getElementsByTagNameNS(DSIG, "Transform").item(1);
    assertEquals(CanonicalizationMethod.EXCLUSIVE, added.getAttribute("Algorithm"));
    assertEquals(2, transforms.getTransforms().size());
  }
}
