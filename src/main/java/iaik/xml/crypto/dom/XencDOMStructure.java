package iaik.xml.crypto.dom;

import org.w3c.dom.Node;

/**
 * Base of the XML Encryption structures, with the Id handling of the XML Signature ones;
 * registers their classes for unmarshalling.
 */
public abstract class XencDOMStructure extends XmldsigDOMStructure {

  public static final String XMLENC_NS = "http://www.w3.org/2001/04/xmlenc#";

  public static void init() {
    String[] names = { "EncryptedData", "EncryptedDataImpl", "EncryptedKey", "EncryptedKeyImpl",
      "EncryptionMethod", "EncryptionMethodImpl", "CipherData", "CipherDataImpl",
      "CipherReference", "CipherReferenceImpl", "Transforms", "CipherReferenceImpl$Transforms" };
    // The array holds pairs of local name and class name under iaik.xml.crypto.enc. The $ spelling
    // is the binary name of the nested class CipherReferenceImpl.Transforms.
    for (int i = 0; i < names.length; i += 2) {
      putImplClass(XMLENC_NS, names[i], "iaik.xml.crypto.enc." + names[i + 1]);
    }
  }

  protected XencDOMStructure() {
  }

  protected XencDOMStructure(Node node) {
    super(node);
  }

  public String getNamespace() {
    return XMLENC_NS;
  }
}
