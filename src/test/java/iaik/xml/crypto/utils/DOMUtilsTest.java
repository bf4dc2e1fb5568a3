/*
 * Exercises DOMUtils: a parse and serialize round trip, a SAX error handler receiving a fatal
 * error, base64 element content with and without line breaks, xsd:dateTime content, namespace
 * declaration distribution and withdrawal, and version string comparison. Each test builds its own
 * small document.
 */
package iaik.xml.crypto.utils;

import static iaik.xml.crypto.XmlTestUtil.*;
import static org.junit.jupiter.api.Assertions.*;

import iaik.utils.Base64Exception;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/** Parsing, serializing, base64 and xsd:dateTime content, and namespace distribution. */
class DOMUtilsTest {

  @Test
  void parseAndSerialize() throws Exception {
    Document doc = parse("<a xmlns=\"urn:a\"><b x=\"1\">t &amp; u</b></a>");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    DOMUtils.serialize(doc, out);
    Document again = DOMUtils.parse(new ByteArrayInputStream(out.toByteArray()), null, null, validateContext(doc));
    assertTrue(again.getDocumentElement().isEqualNode(doc.getDocumentElement()));
  }

  @Test
  void parseWithSaxErrorHandler() throws Exception {
    List<SAXParseException> fatal = new ArrayList<>();
    DefaultHandler handler = new DefaultHandler() {
      public void fatalError(SAXParseException e) {
        fatal.add(e);
      }
    };
    // The last argument is the error handler; "<a>" is unclosed, so the handler records exactly
    // one fatal error before SAXException is thrown.
    Document doc = DOMUtils.parse(new ByteArrayInputStream("<a/>".getBytes()), null, null, null, true, null, null, null, null, null, handler);
    assertEquals("a", doc.getDocumentElement().getTagName());
    assertThrows(SAXException.class, () -> DOMUtils.parse(new ByteArrayInputStream("<a>".getBytes()), null, null, null, true, null, null, null, null, null, handler));
    assertEquals(1, fatal.size());
  }

  @Test
  void base64AndDateTimeContent() throws Exception {
    Document doc = parse("<a/>");
    byte[] data = new byte[100];
    for (int i = 0; i < data.length; i++) data[i] = (byte) i;
    Element lines = doc.createElement("v"), flat = doc.createElement("w");
    // A null last argument gives text with line breaks and an empty array gives text without them;
    // both decode back to the same 100 bytes.
    DOMUtils.addBytesToElement(lines, data, null);
    DOMUtils.addBytesToElement(flat, new ByteArrayInputStream(data), new byte[0]);
    assertTrue(lines.getTextContent().contains("\n"));
    assertFalse(flat.getTextContent().contains("\n"));
    assertArrayEquals(data, DOMUtils.getBytesFromElementChildrens(lines));
    assertArrayEquals(data, DOMUtils.getBytesFromElementChildrensStream(flat).readAllBytes());
    // "QQ=" has a length that is not a multiple of four, so decoding throws Base64Exception.
    flat.setTextContent("QQ=");
    assertThrows(Base64Exception.class, () -> DOMUtils.getBytesFromElementChildrens(flat));

    Element time = doc.createElement("t");
    // Milliseconds are cut to whole seconds, so the round trip compares equal even without a
    // fraction in the text.
    Date now = new Date(System.currentTimeMillis() / 1000 * 1000);
    DOMUtils.addDateTimeToElement(time, now);
    assertEquals(now, DOMUtils.getDateTimeFromElementChildren(time));
    time.setTextContent("2020-01-02T03:04:05.5+01:00");
    // The expected value counts the .5 second as 500 milliseconds and applies the +01:00 offset by
    // subtracting one hour.
    assertEquals(1577930645500L, DOMUtils.getDateTimeFromElementChildren(time).getTime());
  }

  @Test
  void namespaceDistribution() throws Exception {
    Document doc = parse("<a xmlns=\"urn:a\" xmlns:p=\"urn:p\"><b><c xmlns:p=\"urn:q\"/></b></a>");
    Element b = (Element) doc.getElementsByTagName("b").item(0), c = (Element) b.getFirstChild();
    // The inner xmlns:p on c shadows urn:p, and c inherits the default namespace from a.
    assertEquals(Map.of("", "urn:a", "p", "urn:q"), DOMUtils.getInScopeNSDecls(c));
    // The returned list holds the three declarations that were added; b gains xmlns:p bound to
    // urn:p, while c keeps its own binding.
    List added = DOMUtils.distributeNSDeclarations(doc.getDocumentElement());
    assertEquals(3, added.size());
    assertEquals("urn:p", b.getAttribute("xmlns:p"));
    assertEquals("urn:q", c.getAttribute("xmlns:p"));
    DOMUtils.withdrawDistributedNSDeclarations(doc.getDocumentElement(), added);
    // Withdrawing with that list removes exactly what was added, which leaves b with no
    // attributes.
    assertFalse(b.hasAttributes());
    // Versions compare part by part: 2.6 is below 2.6.1, and 2.7.1 is at least 2.7.
    assertFalse(DOMUtils.isAtLeastVersion("2.6", "2.6.1"));
    assertTrue(DOMUtils.isAtLeastVersion("2.7.1", "2.7"));
  }
}
