/*
 * Builds the provider's XML encryption structures by casting API arguments to this package's
 * implementation classes and handing them to their constructors, and unmarshals an EncryptedData.
 * Arguments from another implementation fail at these casts with ClassCastException. Unmarshalling
 * checks that the context's node is an xenc:EncryptedData element, then lets
 * DOMStructure.getInstance pick the registered structure for it.
 */
package iaik.xml.crypto.enc;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dom.XencDOMStructure;

import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.enc.CipherReference;
import javax.xml.crypto.enc.EncryptedData;
import javax.xml.crypto.enc.EncryptionMethod;
import javax.xml.crypto.enc.ToBeEncrypted;
import javax.xml.crypto.enc.XMLDecryptContext;
import javax.xml.crypto.enc.dom.DOMDecryptContext;
import javax.xml.crypto.enc.keyinfo.EncryptedKey;

import org.w3c.dom.Node;

/**
 * The provider's XMLEncryptionFactory for the DOM mechanism. Its structures are DOMStructures
 * registered in XencDOMStructure, so unmarshalling goes through that registry.
 */
public class XMLEncryptionFactory extends javax.xml.crypto.enc.XMLEncryptionFactory {

  public XMLEncryptionFactory() {
  }

  public EncryptedData newEncryptedData(ToBeEncrypted tbe, EncryptionMethod method,
      KeyInfo keyInfo, String type, CipherReference cipherReference) {
    // Null method or reference pass through the casts; EncryptionProperties is always null for
    // data made here.
    return new EncryptedDataImpl(tbe, (EncryptionMethodImpl) method, keyInfo, null, type,
      (CipherReferenceImpl) cipherReference);
  }

  public EncryptedKey newEncryptedKey(Key key, EncryptionMethod method, KeyInfo keyInfo,
      CipherReference cipherReference) {
    return new EncryptedKeyImpl(key, (EncryptionMethodImpl) method, keyInfo,
      (CipherReferenceImpl) cipherReference);
  }

  public EncryptionMethod newEncryptionMethod(String algorithm, AlgorithmParameterSpec params)
      throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
    // Parameter checks and the early Cipher lookup happen in the EncryptionMethodImpl constructor.
    return new EncryptionMethodImpl(algorithm, params);
  }

  public CipherReference newCipherReference(String uri, List transforms) {
    return new CipherReferenceImpl(uri, transforms);
  }

  /** Unmarshals the context's xenc:EncryptedData element; its Ids are registered in the context. */
  public EncryptedData unmarshalEncryptedData(XMLDecryptContext context) throws MarshalException {
    if (context == null) throw new NullPointerException("Argument 'context' must not be null.");
    // The context must be a DOMDecryptContext; any other XMLDecryptContext fails with
    // ClassCastException here.
    Node node = ((DOMDecryptContext) context).getEncryptedData();
    // All three must hold. An element with local name EncryptedData in no namespace, or a text
    // node, raises MarshalException.
    if (node.getNodeType() != Node.ELEMENT_NODE || !"EncryptedData".equals(node.getLocalName())
        || !XencDOMStructure.XMLENC_NS.equals(node.getNamespaceURI())) {
      throw new MarshalException("Node " + node.getNodeName() + " is not an xenc:EncryptedData element.");
    }
    // The registry chooses the class from the node, and the result is cast to EncryptedData.
    return (EncryptedData) DOMStructure.getInstance(node, (DOMDecryptContext) context);
  }
}
