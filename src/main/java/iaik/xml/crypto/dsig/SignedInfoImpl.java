/*
 * Models ds:SignedInfo: one CanonicalizationMethod, one SignatureMethod and a list of References.
 * These are either passed in or gathered from a DOM node by putChildStructure during unmarshal.
 * canonicalize runs the canonicalization method over the node returned by getNode() and keeps the
 * bytes, which getCanonicalizedData then serves as a stream. The element therefore has to be
 * marshalled or unmarshalled before canonicalize is called. getCanonicalizedData returns null
 * until a canonicalize call has succeeded.
 */
package iaik.xml.crypto.dsig;

import iaik.xml.crypto.dom.DOMNodeSetData;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dom.XmldsigDOMStructure;
import iaik.xml.crypto.utils.Utils;
import iaik.xml.filter.impl.dsig.Traverser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.XMLSignatureException;

import org.w3c.dom.Node;

/**
 * The ds:SignedInfo element.
 */
public class SignedInfoImpl extends XmldsigDOMStructure implements SignedInfo {

  protected CanonicalizationMethod canonicalizationMethod_;

  protected SignatureMethod signatureMethod_;

  protected List references_;

  /**
   * Set by each successful canonicalize and replaced on the next. canonicalize returns this same
   * array, so a caller changing it also changes what getCanonicalizedData later yields.
   */
  private byte[] canonicalized_;

  public SignedInfoImpl(CanonicalizationMethod canonicalizationMethod,
      SignatureMethod signatureMethod, List references, String id) {
    // Both methods are required when building; passing either one as null throws
    // NullPointerException.
    if (canonicalizationMethod == null || signatureMethod == null) {
      throw new NullPointerException("Canonicalization and signature method must not be null.");
    }
    canonicalizationMethod_ = canonicalizationMethod;
    signatureMethod_ = signatureMethod;
    references_ = Utils.copyList(references, Reference.class, "references", false, false);
    id_ = id;
  }

  public SignedInfoImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    references_ = new ArrayList();
    unmarshal(context);
    // Checked only after unmarshal, since the fields are filled by putChildStructure. An
    // unmarshalled SignedInfo needs both methods and at least one Reference, or it is rejected.
    if (canonicalizationMethod_ == null || signatureMethod_ == null || references_.isEmpty()) {
      throw new MarshalException("SignedInfo lacks its CanonicalizationMethod, SignatureMethod or Reference.");
    }
  }

  public String getLocalName() {
    return "SignedInfo";
  }

  public CanonicalizationMethod getCanonicalizationMethod() {
    return canonicalizationMethod_;
  }

  public SignatureMethod getSignatureMethod() {
    return signatureMethod_;
  }

  public List getReferences() {
    return Collections.unmodifiableList(references_);
  }

  /** The canonicalized SignedInfo of the last signing or validation, or null. */
  public InputStream getCanonicalizedData() {
    // Wraps the array in a new stream on each call, so each reader starts at the first byte.
    return canonicalized_ == null ? null : new ByteArrayInputStream(canonicalized_);
  }

  /** Canonicalizes the marshalled element with the CanonicalizationMethod. */
  public byte[] canonicalize(XMLCryptoContext context) throws XMLSignatureException {
    try {
      // The cast expects the canonicalization method to yield octet data. Any other Data type ends
      // in ClassCastException rather than XMLSignatureException.
      OctetStreamData out = (OctetStreamData) canonicalizationMethod_.transform(
        new DOMNodeSetData(new Traverser(getNode(), true, true)), context);
      // Reads the whole octet stream into memory before storing it.
      canonicalized_ = out.getOctetStream().readAllBytes();
      return canonicalized_;
    } catch (TransformException | IOException e) {
      // Both failure kinds are wrapped, so callers handle a single exception type.
      throw new XMLSignatureException("Cannot canonicalize SignedInfo. " + e.getMessage(), e);
    }
  }

  protected List getChildStructures() {
    List children = new ArrayList();
    // The methods come first, then each Reference in list order.
    children.add(canonicalizationMethod_);
    children.add(signatureMethod_);
    children.addAll(references_);
    return children;
  }

  protected void putChildStructure(DOMStructure child) {
    // A later CanonicalizationMethod or SignatureMethod child replaces an earlier one, while
    // References accumulate. Any other child is ignored.
    if (child instanceof CanonicalizationMethod) {
      canonicalizationMethod_ = (CanonicalizationMethod) child;
    } else if (child instanceof SignatureMethod) {
      signatureMethod_ = (SignatureMethod) child;
    } else if (child instanceof Reference) {
      references_.add(child);
    }
  }
}
