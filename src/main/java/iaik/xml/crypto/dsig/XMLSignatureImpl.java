/*
 * Holds the parts of a ds:Signature and drives signing and core validation over them. sign
 * marshals the tree and digests each reference while a shared list collects distributed namespace
 * declarations. It then selects a key and signs the canonicalized SignedInfo into the
 * SignatureValue. validate checks the SignatureValue, which calls back into
 * validateSignatureValue, then each SignedInfo reference, and keeps the combined result. The
 * static hooks, when set, run before and after each operation and can stop it by throwing.
 */
package iaik.xml.crypto.dsig;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dom.XmldsigDOMStructure;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.Utils;

import java.security.Key;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.Manifest;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignContext;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLValidateContext;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The ds:Signature element: signing and core validation, with the processing hooks that
 * XSecProvider installs called around them.
 */
public class XMLSignatureImpl extends XmldsigDOMStructure implements XMLSignature {

  /**
   * Static, so one set of hooks applies to every signature in the JVM; null means no hook.
   */
  public static XMLSignatureProcessingHook PRE_SIGN_HOOK;
  public static XMLSignatureProcessingHook POST_SIGN_HOOK;
  public static XMLSignatureProcessingHook PRE_VERIFY_HOOK;
  public static XMLSignatureProcessingHook POST_VERIFY_HOOK;

  protected SignedInfoImpl signedInfo_;

  protected KeyInfo keyInfo_;

  protected List objects_;

  protected SignatureValueImpl signatureValue_;

  /**
   * Overwritten by every key selection, so it holds the result of the latest sign or validate.
   */
  protected KeySelectorResult keySelectorResult_;

  /**
   * Null until validate first completes. After that, validate returns it without checking again,
   * even when given another context.
   */
  private Boolean validity_;

  public XMLSignatureImpl(SignedInfo signedInfo, KeyInfo keyInfo, List objects, String id,
      String signatureValueId) {
    if (signedInfo == null) throw new NullPointerException("Argument 'signedInfo' must not be null.");
    // Only SignedInfoImpl is accepted; any other SignedInfo implementation fails here with
    // ClassCastException.
    signedInfo_ = (SignedInfoImpl) signedInfo;
    keyInfo_ = keyInfo;
    objects_ = Utils.copyList(objects, XMLObject.class, "objects", true, true);
    id_ = id;
    // A new SignatureValue linked back to this signature, so its validate can reach
    // validateSignatureValue.
    signatureValue_ = new SignatureValueImpl(signatureValueId, this);
  }

  public XMLSignatureImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    // Must exist before unmarshal, because putChildStructure adds objects to it.
    objects_ = new ArrayList();
    unmarshal(context);
    // KeyInfo and objects are optional, but SignedInfo and SignatureValue are required.
    if (signedInfo_ == null || signatureValue_ == null) {
      throw new MarshalException("Signature lacks its SignedInfo or SignatureValue.");
    }
  }

  public String getLocalName() {
    return "Signature";
  }

  public SignedInfo getSignedInfo() {
    return signedInfo_;
  }

  public KeyInfo getKeyInfo() {
    return keyInfo_;
  }

  public List getObjects() {
    return Collections.unmodifiableList(objects_);
  }

  public SignatureValue getSignatureValue() {
    return signatureValue_;
  }

  public KeySelectorResult getKeySelectorResult() {
    return keySelectorResult_;
  }

  /**
   * Marshals the signature under the context's parent, digests the references (those of
   * manifests first) and signs the canonicalized SignedInfo.
   */
  public void sign(XMLSignContext signContext) throws MarshalException, XMLSignatureException {
    if (signContext == null) throw new NullPointerException("Argument 'signContext' must not be null.");
    DOMSignContext context = (DOMSignContext) signContext;
    hook(PRE_SIGN_HOOK, context);
    // Marshalling comes first, because canonicalize works on the node returned by getNode() and
    // setValue writes into the marshalled SignatureValue element.
    marshal(context, context.getParent(), context.getNextSibling());
    List references = new ArrayList();
    for (Iterator it = objects_.iterator(); it.hasNext();) {
      for (Iterator c = ((XMLObject) it.next()).getContent().iterator(); c.hasNext();) {
        Object o = c.next();
        // Manifest references are gathered before the SignedInfo ones, so they are digested first.
        // Any reference over an Object holding a Manifest then sees those digests already done.
        if (o instanceof Manifest) references.addAll(((Manifest) o).getReferences());
      }
    }
    references.addAll(signedInfo_.getReferences());
    // namespace declarations a node-set conversion distributes while digesting (see
    // NodeSetData2OctetStreamDataExpatiator)
    List distributed = new ArrayList();
    // The context itself is the key, so code that holds only the context can find the list.
    context.put(context, distributed);
    try {
      for (Iterator it = references.iterator(); it.hasNext();) {
        ((ReferenceImpl) it.next()).digest(context);
      }
    } finally {
      // The finally clears the entry and withdraws the distributed declarations from the signature
      // element, even when a digest throws.
      context.put(context, null);
      DOMUtils.withdrawDistributedNSDeclarations((Element) getNode(), distributed);
    }
    Key key = selectKey(context, KeySelector.Purpose.SIGN);
    // SignedInfo is canonicalized only after every reference has been digested.
    byte[] data = signedInfo_.canonicalize(context);
    // The signature method must be a SignatureMethodImpl. The resulting bytes go both into the
    // field and into the marshalled element.
    signatureValue_.setValue(((SignatureMethodImpl) signedInfo_.getSignatureMethod()).sign(key, data), context);
    hook(POST_SIGN_HOOK, context);
  }

  /** Core validation: the signature value and every reference of SignedInfo; the result is kept. */
  public boolean validate(XMLValidateContext context) throws XMLSignatureException {
    if (context == null) throw new NullPointerException("Argument 'context' must not be null.");
    if (validity_ == null) {
      hook(PRE_VERIFY_HOOK, context);
      // The SignatureValue is checked first. Because &= does not short-circuit, every reference's
      // validate still runs even after a failure.
      boolean valid = signatureValue_.validate(context);
      for (Iterator it = signedInfo_.getReferences().iterator(); it.hasNext();) {
        valid &= ((ReferenceImpl) it.next()).validate(context);
      }
      validity_ = Boolean.valueOf(valid);
      // If anything above throws, validity_ stays null and the post hook is skipped, so a later
      // call starts over.
      hook(POST_VERIFY_HOOK, context);
    }
    return validity_.booleanValue();
  }

  /** Verifies the SignatureValue with the key the context's key selector gives. */
  protected boolean validateSignatureValue(XMLValidateContext context) throws XMLSignatureException {
    Key key = selectKey(context, KeySelector.Purpose.VERIFY);
    // Canonicalizes anew on each call; SignatureValueImpl keeps its own result, so this normally
    // runs once per validation.
    byte[] data = signedInfo_.canonicalize(context);
    return ((SignatureMethodImpl) signedInfo_.getSignatureMethod()).verify(key, data,
      signatureValue_.getValue());
  }

  private Key selectKey(XMLCryptoContext context, KeySelector.Purpose purpose)
      throws XMLSignatureException {
    KeySelector selector = context.getKeySelector();
    // A context without a key selector can neither sign nor verify.
    if (selector == null) throw new XMLSignatureException("The context holds no key selector.");
    try {
      keySelectorResult_ = selector.select(keyInfo_, purpose, signedInfo_.getSignatureMethod(), context);
    } catch (KeySelectorException e) {
      throw new XMLSignatureException("No key found. " + e.getMessage(), e);
    }
    // A null result and a result without a key both end in XMLSignatureException.
    Key key = keySelectorResult_ == null ? null : keySelectorResult_.getKey();
    if (key == null) throw new XMLSignatureException("The key selector gave no key.");
    return key;
  }

  private void hook(XMLSignatureProcessingHook hook, XMLCryptoContext context)
      throws XMLSignatureException {
    if (hook != null) {
      hook.process(this, context);
    }
  }

  protected List getChildStructures() {
    List children = new ArrayList();
    // SignedInfo and SignatureValue come first, then KeyInfo when present, then each object in
    // order.
    children.add(signedInfo_);
    children.add(signatureValue_);
    if (keyInfo_ != null) {
      children.add(keyInfo_);
    }
    children.addAll(objects_);
    return children;
  }

  protected void putChildStructure(DOMStructure child) {
    if (child instanceof SignedInfoImpl) {
      signedInfo_ = (SignedInfoImpl) child;
    } else if (child instanceof SignatureValueImpl) {
      signatureValue_ = (SignatureValueImpl) child;
      // Links an unmarshalled SignatureValue back to this signature, since its validate calls
      // validateSignatureValue here.
      signatureValue_.signature_ = this;
    } else if (child instanceof KeyInfo) {
      keyInfo_ = (KeyInfo) child;
    } else if (child instanceof XMLObject) {
      objects_.add(child);
    }
  }
}
