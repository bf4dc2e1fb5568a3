package iaik.xml.crypto.dom;

/**
 * Registers the XML Signature element classes for unmarshalling.
 */
public abstract class XmldsigDOMStructure extends DOMStructure {

  public static final String XMLDSIG_NS = "http://www.w3.org/2000/09/xmldsig#";

  public static void init() {
    String param = "iaik.xml.crypto.dsig.spec.TransformParameterElementImpl";
    String xslt = "iaik.xml.crypto.dsig.spec.XSLTTransformParameterImpl";
    putImplClass(XMLDSIG_NS, "Transform", "iaik.xml.crypto.dsig.TransformImpl");
    putImplClass(XMLDSIG_NS, "Transforms", "iaik.xml.crypto.dsig.TransformsImpl");
    putImplClass(XMLDSIG_NS, "XPath", param);
    putImplClass("http://www.w3.org/2002/06/xmldsig-filter2", "XPath", param);
    putImplClass("http://www.w3.org/2001/10/xml-exc-c14n#", "InclusiveNamespaces", param);
    putImplClass("http://www.w3.org/1999/XSL/Transform", "stylesheet", xslt);
    putImplClass("http://www.w3.org/1999/XSL/Transform", "transform", xslt);
  }

  public String getNamespace() {
    return XMLDSIG_NS;
  }
}
