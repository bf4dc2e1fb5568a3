/*
 * Holds the shared state of a time-stamp property: an optional canonicalization method, the
 * encapsulated token and an Id. Subclasses decide what is time-stamped and pass it to
 * canonicalize, which returns the octets a token is computed over. The token is supplied later
 * through setEncapsulatedTimeStamp and must be present before marshalling, because marshalContent
 * refuses to write the element without it. When an element is parsed, putChildStructure stores the
 * method and the token is read from xades:EncapsulatedTimeStamp.
 */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.dom.DOMNodeSetData;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dsig.CanonicalizationMethodImpl;
import iaik.xml.crypto.xades.XAdESTimeStamp;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;
import iaik.xml.filter.impl.dsig.Traverser;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * A time-stamp property (XAdES GenericTimeStampType): an optional ds:CanonicalizationMethod and
 * the xades:EncapsulatedTimeStamp. What it time-stamps is canonicalized with that method, by
 * default Canonical XML 1.0.
 */
public abstract class XAdESTimeStampImpl extends XadesDOMStructure implements XAdESTimeStamp {

  /**
   * Null means no ds:CanonicalizationMethod child is written and canonicalize falls back to
   * inclusive Canonical XML 1.0 without comments.
   */
  protected CanonicalizationMethod canonicalizationMethod_;

  /**
   * Raw token bytes; null until set or parsed.
   */
  protected byte[] encapsulatedTimeStamp_;

  protected XAdESTimeStampImpl(CanonicalizationMethod canonicalizationMethod, String id) {
    canonicalizationMethod_ = canonicalizationMethod;
    id_ = id;
  }

  protected XAdESTimeStampImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    unmarshal(context);
    encapsulatedTimeStamp_ = childBytes(node, XADES_NS, "EncapsulatedTimeStamp");
  }

  public byte[] getEncapsulatedTimeStamp() {
    return encapsulatedTimeStamp_;
  }

  public void setEncapsulatedTimeStamp(byte[] timeStampToken) {
    encapsulatedTimeStamp_ = timeStampToken;
  }

  /** The node or octets canonicalized with the time-stamp's method. */
  protected byte[] canonicalize(Object nodeOrData, XMLCryptoContext context)
      throws XMLSignatureException {
    try {
      // The default method is built fresh on each call and never stored, so getChildStructures
      // still omits it and the marshalled element names no method.
      CanonicalizationMethod c14n = canonicalizationMethod_ != null ? canonicalizationMethod_
        : new CanonicalizationMethodImpl(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null);
      // A Node is expanded by a Traverser to itself, its attributes and all descendants, comments
      // included. Anything else must already be a Data, or the cast throws ClassCastException.
      Data data = nodeOrData instanceof Node ? new DOMNodeSetData(new Traverser((Node) nodeOrData, true, true))
        : (Data) nodeOrData;
      // The transform result is cast to octets, and readAllBytes drains the whole stream into the
      // returned array.
      return ((OctetStreamData) c14n.transform(data, context)).getOctetStream().readAllBytes();
    } catch (GeneralSecurityException | TransformException | IOException e) {
      // Every failure kind is reported as one XMLSignatureException that keeps the cause.
      throw new XMLSignatureException("Cannot canonicalize. " + e.getMessage(), e);
    }
  }

  protected void unmarshalAttributes(NamedNodeMap attributes, DOMCryptoContext context)
      throws MarshalException {
    id_ = unmarshalIDAttribute(attributes, context, "Id");
  }

  protected List getChildStructures() {
    List children = new ArrayList();
    // Only the method is a child structure; marshalContent writes the token separately.
    if (canonicalizationMethod_ != null) {
      children.add(canonicalizationMethod_);
    }
    return children;
  }

  protected void putChildStructure(DOMStructure child) {
    if (child instanceof CanonicalizationMethod) {
      canonicalizationMethod_ = (CanonicalizationMethod) child;
    }
  }

  protected void marshalContent(DOMCryptoContext context, Element elem) throws MarshalException {
    // Marshalling before a token is set fails here rather than producing an element without one.
    if (encapsulatedTimeStamp_ == null) {
      throw new MarshalException(getLocalName() + " has no time-stamp token.");
    }
    appendBytes(elem, XADES_NS, "EncapsulatedTimeStamp", encapsulatedTimeStamp_, context);
  }
}
