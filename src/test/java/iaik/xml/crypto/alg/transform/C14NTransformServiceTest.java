/*
 * Tests canonicalization through XSecProvider's TransformService for inclusive C14N, exclusive
 * C14N and C14N 1.1, with and without comments, against examples from the W3C specs. The c14n
 * helper passes a String as an octet stream and a Node as the node-set of its subtree, then
 * decodes the result as UTF-8. The cases cover how the document is serialized, how namespaces and
 * attributes are ordered and pruned, how characters are escaped, how document subsets are handled,
 * and how C14N 1.1 treats xml:base and xml:id.
 */
package iaik.xml.crypto.alg.transform;

import static iaik.xml.crypto.XmlTestUtil.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.TransformService;
import javax.xml.crypto.dsig.spec.ExcC14NParameterSpec;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Canonicalization through C14NTransformService, checked against the W3C specs' examples. */
class C14NTransformServiceTest {

  /**
   * javax.xml.crypto.dsig.CanonicalizationMethod has no constant for C14N 1.1, so its URI is
   * spelled out here.
   */
  static final String C14N11 = "http://www.w3.org/2006/12/xml-c14n11";

  static String c14n(String alg, Object input, ExcC14NParameterSpec spec) throws Exception {
    TransformService ts = service(alg, spec);
    // A node-set always includes comments, so each algorithm decides for itself whether they are
    // kept.
    Object data = input instanceof String ? octets((String) input) : nodes((org.w3c.dom.Node) input, true);
    // The context is built on a separate small document, not the one being canonicalized.
    return string(ts.transform((javax.xml.crypto.Data) data, validateContext(parse("<a/>"))));
  }

  /** C14N spec 3.1: PIs, comments and the content outside the document element. */
  @Test
  void documentWithAndWithoutComments() throws Exception {
    String in = "<?xml version=\"1.0\"?>\n\n<?xml-stylesheet   href=\"doc.xsl\"\n   type=\"text/xsl\"   ?>\n\n"
      + "<doc>Hello, world!<!-- Comment 1 --></doc>\n\n<?pi-without-data     ?>\n\n<!-- Comment 2 -->\n\n<!-- Comment 3 -->";
    String pi = "<?xml-stylesheet href=\"doc.xsl\"\n   type=\"text/xsl\"   ?>\n";
    // The XML declaration is dropped, runs of spaces before the PI data shrink to one, and each
    // blank stretch outside the document element becomes a single newline.
    assertEquals(pi + "<doc>Hello, world!</doc>\n<?pi-without-data?>",
      c14n(CanonicalizationMethod.INCLUSIVE, in, null));
    // Here the same text is given as a parsed document, and every comment stays.
    assertEquals(pi + "<doc>Hello, world!<!-- Comment 1 --></doc>\n<?pi-without-data?>\n<!-- Comment 2 -->\n<!-- Comment 3 -->",
      c14n(CanonicalizationMethod.INCLUSIVE_WITH_COMMENTS, parse(in), null));
    assertEquals(pi + "<doc>Hello, world!</doc>\n<?pi-without-data?>", c14n(C14N11, in, null));
  }

  /** C14N spec 3.3 (start and end tags, namespace and attribute order) and 3.4 (escaping). */
  @Test
  void namespaceAndAttributeRules() throws Exception {
    String in = "<doc>\n   <e1   />\n   <e2   ></e2>\n   <e3   name = \"elem3\"   id=\"elem3\"   />\n"
      + "   <e5 a:attr=\"out\" b:attr=\"sorted\" attr2=\"all\" attr=\"I'm\"\n      xmlns:b=\"http://www.ietf.org\"\n"
      + "      xmlns:a=\"http://www.w3.org\"\n      xmlns=\"http://example.org\"/>\n"
      + "   <e6 xmlns=\"\" xmlns:a=\"http://www.w3.org\">\n      <e7 xmlns=\"http://www.ietf.org\">\n"
      + "         <e8 xmlns=\"\" xmlns:a=\"http://www.w3.org\">\n            <e9 xmlns=\"\" xmlns:a=\"http://www.ietf.org\"/>\n"
      + "         </e8>\n      </e7>\n   </e6>\n   <t a=\"&lt;&quot;&#9;&#10;&#13;\">&lt;&gt;&amp;&#13;</t>\n</doc>";
    String out = "<doc>\n   <e1></e1>\n   <e2></e2>\n   <e3 id=\"elem3\" name=\"elem3\"></e3>\n"
      + "   <e5 xmlns=\"http://example.org\" xmlns:a=\"http://www.w3.org\" xmlns:b=\"http://www.ietf.org\" attr=\"I'm\" attr2=\"all\" b:attr=\"sorted\" a:attr=\"out\"></e5>\n"
      + "   <e6 xmlns:a=\"http://www.w3.org\">\n      <e7 xmlns=\"http://www.ietf.org\">\n         <e8 xmlns=\"\">\n"
      + "            <e9 xmlns:a=\"http://www.ietf.org\"></e9>\n         </e8>\n      </e7>\n   </e6>\n"
      + "   <t a=\"&lt;&quot;&#x9;&#xA;&#xD;\">&lt;&gt;&amp;&#xD;</t>\n</doc>";
    // Empty elements get end tags, namespace declarations come before attributes, and attributes
    // are sorted by namespace URI. The xmlns="" on e6 and e9 changes nothing and is dropped, while
    // on e8 it undoes e7's default namespace and is kept. Character references are written in hex.
    assertEquals(out, c14n(CanonicalizationMethod.INCLUSIVE, in, null));
    // exclusively, the unused xmlns:a declarations go
    assertEquals(out.replace("<e6 xmlns:a=\"http://www.w3.org\">", "<e6>").replace("<e9 xmlns:a=\"http://www.ietf.org\">", "<e9>"),
      c14n(CanonicalizationMethod.EXCLUSIVE, parse(in), null));
  }

  /** Exc-C14N spec 2.2: a subset keeps inherited namespaces inclusively, only visibly used ones exclusively. */
  @Test
  void subsetInclusiveExclusiveAndPrefixList() throws Exception {
    Document doc = parse("<n0:local xmlns:n0=\"foo:bar\" xmlns:n3=\"ftp://example.org\">\n"
      + "  <n1:elem2 xmlns:n1=\"http://example.net\" xml:lang=\"en\">\n    <n3:stuff xmlns:n3=\"ftp://example.org\"/>\n"
      + "  </n1:elem2>\n</n0:local>");
    Element elem2 = (Element) doc.getElementsByTagNameNS("http://example.net", "elem2").item(0);
    String body = " xml:lang=\"en\">\n    <n3:stuff%s></n3:stuff>\n  </n1:elem2>";
    // Inclusively, the subset's top element takes the n0 and n3 declarations from its omitted
    // ancestor, so the n3 declaration on stuff becomes redundant.
    assertEquals("<n1:elem2 xmlns:n0=\"foo:bar\" xmlns:n1=\"http://example.net\" xmlns:n3=\"ftp://example.org\""
      + String.format(body, ""), c14n(CanonicalizationMethod.INCLUSIVE, elem2, null));
    // Exclusively, n3 is declared only on stuff, where it is used.
    assertEquals("<n1:elem2 xmlns:n1=\"http://example.net\"" + String.format(body, " xmlns:n3=\"ftp://example.org\""),
      c14n(CanonicalizationMethod.EXCLUSIVE, elem2, null));
    // Listing n3 as an inclusive prefix declares it on elem2 instead, so stuff again drops it.
    assertEquals("<n1:elem2 xmlns:n1=\"http://example.net\" xmlns:n3=\"ftp://example.org\"" + String.format(body, ""),
      c14n(CanonicalizationMethod.EXCLUSIVE_WITH_COMMENTS, elem2, new ExcC14NParameterSpec(List.of("n3"))));
    // the document is left as it was
    assertFalse(elem2.hasAttribute("xmlns:n0"));
  }

  /** C14N 1.1: xml:base of omitted ancestors is joined, xml:id is not inherited; 1.0 copies both. */
  @Test
  void c14n11XmlBaseAndId() throws Exception {
    Document doc = parse("<r xml:base=\"http://www.example.com/a/\" xml:id=\"r\" xml:lang=\"de\"><c xml:base=\"b/\"><g>x</g></c></r>");
    Element g = (Element) doc.getElementsByTagName("g").item(0);
    assertEquals("<g xml:base=\"http://www.example.com/a/b/\" xml:lang=\"de\">x</g>", c14n(C14N11 + "#WithComments", g, null));
    // C14N 1.0 takes the nearest omitted value of each attribute, so g gets c's "b/" and r's id.
    assertEquals("<g xml:base=\"b/\" xml:id=\"r\" xml:lang=\"de\">x</g>", c14n(CanonicalizationMethod.INCLUSIVE, g, null));
    // relative bases stay relative and keep leading ".." segments
    Document rel = parse("<r xml:base=\"x/\"><c xml:base=\"../../y/\"><g/></c></r>");
    // "x/" joined with "../../y/" leaves "../y/": the first ".." cancels x, and the second has
    // nothing left to cancel, so it stays.
    assertEquals("<g xml:base=\"../y/\"></g>", c14n(C14N11, rel.getElementsByTagName("g").item(0), null));
    // the base of an element whose parent is omitted is joined once
    Document sub = parse("<doc xml:base=\"http://example.org/base/\"><e1/><e3 xml:base=\"sub/\"><e4/></e3></doc>");
    // Only e3 joins its base with the omitted doc's base, because e4's parent e3 is in the output,
    // so e4 gets no xml:base.
    assertEquals("<e3 xml:base=\"http://example.org/base/sub/\"><e4></e4></e3>",
      c14n(C14N11 + "#WithComments", sub.getElementsByTagName("e3").item(0), null));
  }
}
