/*
 * Builds and unmarshals the KeyInfo structures of XML signatures for the DOM mechanism. Each new
 * method passes its arguments on to the matching Impl constructor, and the argument checks live in
 * those constructors. unmarshalKeyInfo first checks that the node is a ds:KeyInfo element. It then
 * lets DOMStructure.getInstance choose the structure class, with a fresh context. The URI
 * dereferencer comes from the provider this factory belongs to, or from the shared XSecProvider
 * instance otherwise.
 */
package iaik.xml.crypto.dsig.keyinfo;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dom.XmldsigDOMStructure;

import java.math.BigInteger;
import java.security.KeyException;
import java.security.Provider;
import java.security.PublicKey;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyName;
import javax.xml.crypto.dsig.keyinfo.KeyValue;
import javax.xml.crypto.dsig.keyinfo.PGPData;
import javax.xml.crypto.dsig.keyinfo.RetrievalMethod;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.keyinfo.X509IssuerSerial;

import org.w3c.dom.Node;

/**
 * The provider's KeyInfoFactory for the DOM mechanism. Its structures are DOMStructures
 * registered in XmldsigDOMStructure, so signatures carry and unmarshal them.
 */
public class KeyInfoFactory extends javax.xml.crypto.dsig.keyinfo.KeyInfoFactory {

  public KeyInfoFactory() {
  }

  public KeyInfo newKeyInfo(List content) {
    return newKeyInfo(content, null);
  }

  public KeyInfo newKeyInfo(List content, String id) {
    return new KeyInfoImpl(content, id);
  }

  public KeyName newKeyName(String name) {
    return new KeyNameImpl(name);
  }

  public KeyValue newKeyValue(PublicKey key) throws KeyException {
    return new KeyValueImpl(key);
  }

  /** PGPData is not supported. */
  public PGPData newPGPData(byte[] keyId) {
    throw new UnsupportedOperationException("PGPData is not supported.");
  }

  public PGPData newPGPData(byte[] keyId, byte[] keyPacket, List other) {
    // Delegates to the one-argument form, so this overload throws UnsupportedOperationException as
    // well.
    return newPGPData(keyId);
  }

  public PGPData newPGPData(byte[] keyPacket, List other) {
    // Also ends in the one-argument form and throws UnsupportedOperationException.
    return newPGPData(keyPacket);
  }

  public RetrievalMethod newRetrievalMethod(String uri) {
    // With a null type and null transforms, RetrievalMethodImpl builds no TransformsImpl, because
    // it builds one only for a non-empty list.
    return newRetrievalMethod(uri, null, null);
  }

  public RetrievalMethod newRetrievalMethod(String uri, String type, List transforms) {
    return new RetrievalMethodImpl(uri, type, transforms);
  }

  public X509Data newX509Data(List content) {
    return new X509DataImpl(content);
  }

  public X509IssuerSerial newX509IssuerSerial(String issuerName, BigInteger serialNumber) {
    return new X509IssuerSerialImpl(issuerName, serialNumber);
  }

  public boolean isFeatureSupported(String feature) {
    if (feature == null) throw new NullPointerException("Argument 'feature' must not be null.");
    // No feature is supported, so every non-null name gives false.
    return false;
  }

  /** The provider's URIDereferencer. */
  public URIDereferencer getURIDereferencer() {
    Provider p = getProvider();
    // A factory whose provider is not an XSecProvider, or is null, falls back to the shared
    // XSecProvider instance, since instanceof is false for null.
    return (p instanceof XSecProvider ? (XSecProvider) p : XSecProvider.getInstance()).getURIDereferencer();
  }

  /** Unmarshals a DOMStructure's ds:KeyInfo element; its Ids are kept in an own DOMCryptoContext. */
  public KeyInfo unmarshalKeyInfo(XMLStructure xmlStructure) throws MarshalException {
    if (xmlStructure == null) throw new NullPointerException("Argument 'xmlStructure' must not be null.");
    // Any XMLStructure other than a javax DOMStructure fails this cast with a ClassCastException,
    // not a MarshalException.
    Node node = ((javax.xml.crypto.dom.DOMStructure) xmlStructure).getNode();
    if (node.getNodeType() != Node.ELEMENT_NODE || !"KeyInfo".equals(node.getLocalName())
        || !XmldsigDOMStructure.XMLDSIG_NS.equals(node.getNamespaceURI())) {
      throw new MarshalException("Node " + node.getNodeName() + " is not a ds:KeyInfo element.");
    }
    // The new context holds the Ids registered while unmarshalling and is not shared with any
    // caller. The cast relies on getInstance mapping ds:KeyInfo to a KeyInfo implementation.
    return (KeyInfo) DOMStructure.getInstance(node, new iaik.xml.crypto.dom.DOMCryptoContext());
  }
}
