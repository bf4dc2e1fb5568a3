/*
 * Creates the provider's XML Signature structures and unmarshals ds:Signature elements. Each new
 * method checks only the arguments noted here and passes everything else to the matching Impl
 * constructor. The shorter overloads fill the optional parts with null. Unmarshalling first checks
 * that the node is a ds:Signature element, then asks DOMStructure.getInstance for the structure,
 * using either the caller's validate context or a fresh DOMCryptoContext. The factory keeps no
 * state of its own. Its URIDereferencer comes from the provider.
 */
package iaik.xml.crypto.dsig;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dom.XmldsigDOMStructure;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Manifest;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignatureProperties;
import javax.xml.crypto.dsig.SignatureProperty;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLValidateContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.DigestMethodParameterSpec;
import javax.xml.crypto.dsig.spec.SignatureMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import org.w3c.dom.Node;

/**
 * The provider's XMLSignatureFactory for the DOM mechanism. Its structures are DOMStructures
 * registered in XmldsigDOMStructure, so unmarshalling goes through that registry.
 */
public class XMLSignatureFactory extends javax.xml.crypto.dsig.XMLSignatureFactory {

  /**
   * A public no-argument constructor lets the provider framework create the factory by reflection.
   */
  public XMLSignatureFactory() {
  }

  public XMLSignature newXMLSignature(SignedInfo si, KeyInfo ki) {
    // No objects, Id or SignatureValue Id.
    return newXMLSignature(si, ki, null, null, null);
  }

  public XMLSignature newXMLSignature(SignedInfo si, KeyInfo ki, List objects, String id,
      String signatureValueId) {
    // The SignedInfo must be a SignedInfoImpl, because the XMLSignatureImpl constructor casts it.
    return new XMLSignatureImpl(si, ki, objects, id, signatureValueId);
  }

  public Reference newReference(String uri, DigestMethod dm) {
    return newReference(uri, dm, null, null, null);
  }

  public Reference newReference(String uri, DigestMethod dm, List transforms, String type,
      String id) {
    // Passes null for the applied transforms, the transform result and the digest value.
    return new ReferenceImpl(uri, dm, null, null, transforms, type, id, null);
  }

  public Reference newReference(String uri, DigestMethod dm, List transforms, String type,
      String id, byte[] digestValue) {
    // A precomputed digest value is required here; the other overloads pass null in its place.
    if (digestValue == null) throw new NullPointerException("Argument 'digestValue' must not be null.");
    return new ReferenceImpl(uri, dm, null, null, transforms, type, id, digestValue);
  }

  public Reference newReference(String uri, DigestMethod dm, List appliedTransforms, Data result,
      List transforms, String type, String id) {
    // Both the already applied transforms and their result must be given. In this case the digest
    // value stays null.
    if (appliedTransforms == null || result == null) {
      throw new NullPointerException("Arguments 'appliedTransforms' and 'result' must not be null.");
    }
    return new ReferenceImpl(uri, dm, appliedTransforms, result, transforms, type, id, null);
  }

  public SignedInfo newSignedInfo(CanonicalizationMethod cm, SignatureMethod sm, List references) {
    return newSignedInfo(cm, sm, references, null);
  }

  public SignedInfo newSignedInfo(CanonicalizationMethod cm, SignatureMethod sm, List references,
      String id) {
    // The null checks on the two methods happen in the SignedInfoImpl constructor.
    return new SignedInfoImpl(cm, sm, references, id);
  }

  public XMLObject newXMLObject(List content, String id, String mimeType, String encoding) {
    return new XMLObjectImpl(content, id, mimeType, encoding);
  }

  public Manifest newManifest(List references) {
    return newManifest(references, null);
  }

  public Manifest newManifest(List references, String id) {
    return new ManifestImpl(references, id);
  }

  public SignatureProperty newSignatureProperty(List content, String target, String id) {
    // A null target makes SignaturePropertyImpl throw NullPointerException.
    return new SignaturePropertyImpl(content, target, id);
  }

  public SignatureProperties newSignatureProperties(List properties, String id) {
    return new SignaturePropertiesImpl(properties, id);
  }

  public DigestMethod newDigestMethod(String algorithm, DigestMethodParameterSpec params)
      throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
    return new DigestMethodImpl(algorithm, params);
  }

  public SignatureMethod newSignatureMethod(String algorithm, SignatureMethodParameterSpec params)
      throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
    return new SignatureMethodImpl(algorithm, params);
  }

  public Transform newTransform(String algorithm, TransformParameterSpec params)
      throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
    return new TransformImpl(algorithm, params);
  }

  public Transform newTransform(String algorithm, XMLStructure params)
      throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
    // A null XMLStructure goes to the spec constructor with null parameters. Anything else must be
    // a javax DOMStructure, or the cast throws ClassCastException.
    return params == null ? new TransformImpl(algorithm, (TransformParameterSpec) null)
      : new TransformImpl(algorithm, (javax.xml.crypto.dom.DOMStructure) params);
  }

  public CanonicalizationMethod newCanonicalizationMethod(String algorithm,
      C14NMethodParameterSpec params) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
    return new CanonicalizationMethodImpl(algorithm, params);
  }

  public CanonicalizationMethod newCanonicalizationMethod(String algorithm, XMLStructure params)
      throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
    // Same dispatch as newTransform(String, XMLStructure): null goes to the spec constructor, and
    // any other value is cast to a DOM structure.
    return params == null ? new CanonicalizationMethodImpl(algorithm, (C14NMethodParameterSpec) null)
      : new CanonicalizationMethodImpl(algorithm, (javax.xml.crypto.dom.DOMStructure) params);
  }

  /** Unmarshals the context's node; its Ids are registered in the context. */
  public XMLSignature unmarshalXMLSignature(XMLValidateContext context) throws MarshalException {
    if (context == null) throw new NullPointerException("Argument 'context' must not be null.");
    // A validate context that is not a DOMValidateContext fails with ClassCastException. The
    // caller's context becomes the one the structure tree is built with.
    return unmarshal(((DOMValidateContext) context).getNode(), (DOMValidateContext) context);
  }

  /** Unmarshals a DOMStructure's node; its Ids are kept in an own DOMCryptoContext. */
  public XMLSignature unmarshalXMLSignature(XMLStructure xmlStructure) throws MarshalException {
    if (xmlStructure == null) throw new NullPointerException("Argument 'xmlStructure' must not be null.");
    // Each call gets a fresh context, so Ids from separate unmarshal calls do not mix.
    return unmarshal(((javax.xml.crypto.dom.DOMStructure) xmlStructure).getNode(),
      new iaik.xml.crypto.dom.DOMCryptoContext());
  }

  /** The ds:Signature element as the structure the registry gives for it. */
  protected XMLSignature unmarshal(Node node, DOMCryptoContext context) throws MarshalException {
    // All three checks must pass. For example, an element named Signature in no namespace is
    // rejected with MarshalException. So is a node created without namespace support, because its
    // local name is null.
    if (node.getNodeType() != Node.ELEMENT_NODE || !"Signature".equals(node.getLocalName())
        || !XmldsigDOMStructure.XMLDSIG_NS.equals(node.getNamespaceURI())) {
      throw new MarshalException("Node " + node.getNodeName() + " is not a ds:Signature element.");
    }
    // The cast expects the registry to map ds:Signature to an XMLSignature structure.
    return (XMLSignature) DOMStructure.getInstance(node, context);
  }

  public boolean isFeatureSupported(String feature) {
    if (feature == null) throw new NullPointerException("Argument 'feature' must not be null.");
    // No optional feature is reported as supported; only a null name throws.
    return false;
  }

  /** The provider's URIDereferencer. */
  public URIDereferencer getURIDereferencer() {
    Provider p = getProvider();
    // Uses the factory's own provider when it is an XSecProvider, otherwise the XSecProvider
    // singleton.
    return (p instanceof XSecProvider ? (XSecProvider) p : XSecProvider.getInstance()).getURIDereferencer();
  }
}
