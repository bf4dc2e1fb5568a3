/*
 * Checks the XSLT transform service with a stylesheet embedded in ds:Transform, first on the XSLT
 * engine the class path offers and then after the provider is switched to the JDK's internal
 * engine. The test method picks the engine and the service class to expect, and run does the work.
 * run initialises one service from the ds:Transform element and applies it to octets and to a
 * node-set. It then initialises a second service from an XSLTTransformParameterSpec that holds the
 * stylesheet element itself.
 */
package iaik.xml.crypto.alg.transform;

import static iaik.xml.crypto.XmlTestUtil.*;
import static org.junit.jupiter.api.Assertions.*;

import iaik.xml.crypto.XSecProvider;

import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.TransformService;
import javax.xml.crypto.dsig.spec.XSLTTransformParameterSpec;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** XSLT with a stylesheet embedded in ds:Transform, on Xalan and on the JDK's XSLTC. */
class XSLTTransformServiceTest {

  /**
   * The stylesheet outputs text only: the value of x:v in brackets, so data whose v holds x &amp;
   * y gives [x & y], with the entity resolved and nothing escaped. The select uses the x prefix
   * declared on ds:Transform, an ancestor of the stylesheet, so that declaration must stay in
   * scope.
   */
  static final String TRANSFORM = "<ds:Transform xmlns:ds=\"" + DSIG + "\" xmlns:x=\"urn:x\" Algorithm=\"" + Transform.XSLT
    + "\"><xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"><xsl:output method=\"text\"/>"
    + "<xsl:template match=\"/\">[<xsl:value-of select=\"//x:v\"/>]</xsl:template></xsl:stylesheet></ds:Transform>";

  @Test
  void embeddedStylesheetOnXalanAndJdk() throws Exception {
    // The external engine is tried only while the provider is not yet set to use the JDK's engine.
    if (!XSecProvider.useJDKsXercesXalan()) {
      // Xalan is the factory the class path offers, unless a property names another one
      String factory = System.getProperty("javax.xml.transform.TransformerFactory");
      // Clearing the property lets the TransformerFactory lookup fall back to the class path;
      // finally puts back any earlier value so later tests see it unchanged.
      System.clearProperty("javax.xml.transform.TransformerFactory");
      try {
        run(new XSecProvider(), XSLTTransformService.class);
      } finally {
        if (factory != null) System.setProperty("javax.xml.transform.TransformerFactory", factory);
      }
    }
    // From here on the provider maps org.apache.xalan to the JDK's internal package, which the
    // next line checks, and a fresh provider must hand out the JDK variant of the service.
    XSecProvider.setJDKsXercesXalan();
    assertEquals("com.sun.org.apache.xalan.internal", XSecProvider.getPackageName("org.apache.xalan"));
    run(new XSecProvider(), XSLTTransformServiceJDK.class);
  }

  /**
   * expected is the class the provider must return for XSLT over DOM; the same input and the same
   * result are required on either engine.
   */
  static void run(XSecProvider p, Class expected) throws Exception {
    Element transform = parse(TRANSFORM).getDocumentElement();
    Document data = parse("<r xmlns=\"urn:x\"><v>x &amp; y</v></r>");
    XMLCryptoContext ctx = validateContext(data);
    TransformService ts = TransformService.getInstance(Transform.XSLT, "DOM", p);
    assertEquals(expected, ts.getClass());
    // Initialised from the whole ds:Transform element, so the service has to find the stylesheet
    // among its children.
    ts.init(new DOMStructure(transform), ctx);
    assertEquals("[x & y]", string(ts.transform(octets("<r xmlns=\"urn:x\"><v>x &amp; y</v></r>"), ctx)));
    // Node-set input must give the same text as the octet stream above.
    assertEquals("[x & y]", string(ts.transform(nodes(data, false), ctx)));
    TransformService bySpec = TransformService.getInstance(Transform.XSLT, "DOM", p);
    // This time the spec gets the xsl:stylesheet element, the first child of ds:Transform, and not
    // the Transform element.
    bySpec.init(new XSLTTransformParameterSpec(new DOMStructure(transform.getFirstChild())));
    assertEquals("[x & y]", string(bySpec.transform(nodes(data, false), ctx)));
  }
}
