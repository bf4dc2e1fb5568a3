package iaik.xml.crypto.dom;

/**
 * Registers the XML Encryption element classes for unmarshalling.
 */
public abstract class XencDOMStructure extends DOMStructure {

  public static final String XMLENC_NS = "http://www.w3.org/2001/04/xmlenc#";

  public static void init() {
    putImplClass(XMLENC_NS, "EncryptedData", "iaik.xml.crypto.enc.EncryptedDataImpl");
  }

  public String getNamespace() {
    return XMLENC_NS;
  }
}
