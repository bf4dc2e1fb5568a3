/*
 * Runs URIDereferencerImpl against a small parsed document and against a temporary file, then
 * checks the URI class on its own. Each same-document result is canonicalized with inclusive C14N
 * with comments. The expected strings therefore show which elements, comments and inherited
 * namespace declarations each kind of reference keeps. File references are tried both as absolute
 * URIs and as names resolved against the context's base URI.
 */
package iaik.xml.crypto.utils;

import static iaik.xml.crypto.XmlTestUtil.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.crypto.Data;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.CanonicalizationMethod;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Same-document and external URI dereferencing, and the URI rules behind it. */
class URIDereferencerImplTest {

  @Test
  void sameDocumentReferences() throws Exception {
    // The comments sit outside and inside a, and xmlns:p is declared only on r. This lets each
    // expected string show what a URI keeps.
    Document doc = parse("<r xmlns:p=\"urn:p\"><!--c--><a Id=\"x\"><p:b>t</p:b><!--d--></a><c/></r>");
    ((Element) doc.getElementsByTagName("a").item(0)).setIdAttributeNS(null, "Id", true);
    XMLCryptoContext ctx = validateContext(doc.getDocumentElement());
    // Element a as it canonicalizes alone: inclusive C14N writes the inherited xmlns:p onto it,
    // and %s takes the inner comment when comments are kept.
    String a = "<a xmlns:p=\"urn:p\" Id=\"x\"><p:b>t</p:b>%s</a>";
    // The empty URI yields the whole document without comments. Neither c nor d appears, a loses
    // xmlns:p because r already declares it, and the empty c becomes a start-end pair.
    assertEquals("<r xmlns:p=\"urn:p\">" + String.format(a, "").replace(" xmlns:p=\"urn:p\"", "") + "<c></c></r>", deref("", ctx));
    // Unlike the empty URI, #xpointer(/) keeps comments, so both c and d appear.
    assertEquals("<r xmlns:p=\"urn:p\"><!--c-->" + String.format(a, "<!--d-->").replace(" xmlns:p=\"urn:p\"", "")
      + "<c></c></r>", deref("#xpointer(/)", ctx));
    // A bare name selects a by ID without its comments, while xpointer(id('x')) keeps d.
    assertEquals(String.format(a, ""), deref("#x", ctx));
    assertEquals(String.format(a, "<!--d-->"), deref("#xpointer(id('x'))", ctx));
    // The xmlns() part binds q only for the XPath; the output keeps the document's prefix p.
    assertEquals("<p:b xmlns:p=\"urn:p\">t</p:b>", deref("#xmlns(q=urn:p)xpointer(//q:b)", ctx));
    // the first xpointer with a non-empty result counts
    assertEquals("<c xmlns:p=\"urn:p\"></c>", deref("#xpointer(//none)xpointer(//c)", ctx));
    // An ID matching nothing and an XPath that fails to parse both end in URIReferenceException.
    assertThrows(URIReferenceException.class, () -> deref("#unknown", ctx));
    assertThrows(URIReferenceException.class, () -> deref("#xpointer(//*[)", ctx));
  }

  /**
   * Canonicalizing with comments makes the string show every selected node, comment nodes
   * included.
   */
  static String deref(String uri, XMLCryptoContext ctx) throws Exception {
    Data data = new URIDereferencerImpl().dereference(ref(uri, null), ctx);
    return string(service(CanonicalizationMethod.INCLUSIVE_WITH_COMMENTS, null).transform(data, ctx));
  }

  @Test
  void externalFile(@TempDir Path dir) throws Exception {
    Path file = Files.writeString(dir.resolve("data.txt"), "octets");
    XMLCryptoContext ctx = validateContext(parse("<r/>").getDocumentElement());
    OctetStreamData abs = (OctetStreamData) new URIDereferencerImpl().dereference(ref(file.toUri().toString(), null), ctx);
    assertEquals("octets", new String(abs.getOctetStream().readAllBytes(), StandardCharsets.US_ASCII));
    // With this base set, the relative name below resolves to the file in dir.
    ctx.setBaseURI(dir.toUri().toString());
    OctetStreamData rel = (OctetStreamData) new URIDereferencerImpl().dereference(ref("data.txt", null), ctx);
    assertEquals(file.toUri().toString().replace("file:///", "file:/"), rel.getURI().replace("file:///", "file:/"));
    assertThrows(URIReferenceException.class, () -> new URIDereferencerImpl().dereference(ref("missing.txt", null), ctx));
  }

  /** RFC 3986 section 5.4 resolution, and the lenient parsing XPointer fragments need. */
  @Test
  void uriRules() throws Exception {
    URI base = new URI("http://a/b/c/d;p?q");
    String[][] cases = { { "g", "http://a/b/c/g" }, { "./g/", "http://a/b/c/g/" }, { "//g", "http://g" },
      { "?y", "http://a/b/c/d;p?y" }, { "#s", "http://a/b/c/d;p?q#s" }, { "", "http://a/b/c/d;p?q" },
      { "../..", "http://a/" }, { "../../../g", "http://a/g" }, { "/./g", "http://a/g" }, { "g;x=1/../y", "http://a/b/c/y" } };
    // The reference string is the assertion message, so a failure names its case.
    for (String[] c : cases) assertEquals(c[1], base.joinUriReference(new URI(c[0])).toString(), c[0]);
    // The fragment holds a second '#' inside the namespace name and an escaped space, and is still
    // accepted.
    URI x = new URI("#xmlns(ds=http://www.w3.org/2000/09/xmldsig#)xpointer(id(\"a%20b\"))");
    assertTrue(x.isReference());
    assertFalse(x.isAbsolute());
    // The returned fragment starts after the first '#', with %20 decoded to a space.
    assertEquals("xmlns(ds=http://www.w3.org/2000/09/xmldsig#)xpointer(id(\"a b\"))", x.getReferenceUnescaped());
    assertTrue(new URI("").isEmpty());
    assertThrows(URIException.class, () -> new URI("a b"));
  }
}
