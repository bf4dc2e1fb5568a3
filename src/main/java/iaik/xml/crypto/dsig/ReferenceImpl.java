/*
 * Models ds:Reference. When signing, marshal appends the DigestValue element and
 * digest(XMLSignContext) then fills it. When validating, validate dereferences the URI and
 * compares a fresh digest with the stored one, caching the outcome. Both paths share the private
 * pipeline: optional transforms, inclusive canonicalization if the data is still a node-set, then
 * the MessageDigest from DigestMethodImpl.messageDigest.
 */
package iaik.xml.crypto.dsig;

import iaik.xml.crypto.dom.DOMStructure;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.XMLSignContext;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLValidateContext;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The ds:Reference element. Its data is dereferenced through the context's URIDereferencer
 * (or the provider's), run through its Transforms, canonicalized if still a node-set, and
 * digested.
 */
public class ReferenceImpl extends URIReferenceImpl implements Reference {

  /**
   * Never null: the constructor rejects null, and unmarshalling fails without it.
   */
  protected DigestMethod digestMethod_;

  /** Data the applied transforms gave; null if the URI is to be dereferenced. */
  protected Data result_;

  /**
   * digestValue_ is the stored or newly signed digest; calculatedDigestValue_ is set only by
   * validate.
   */
  protected byte[] digestValue_, calculatedDigestValue_;

  /**
   * Set by unmarshalling or by marshal; digest(XMLSignContext) writes into it, so marshal must run
   * first.
   */
  private Element digestValueElem_;

  /**
   * Null until validate runs, then cached.
   */
  private Boolean validity_;

  public ReferenceImpl(String uri, DigestMethod digestMethod, List appliedTransforms, Data result,
      List transforms, String type, String id, byte[] digestValue) {
    super(uri, type);
    if (digestMethod == null) throw new NullPointerException("Argument 'digestMethod' must not be null.");
    digestMethod_ = digestMethod;
    // A Transforms structure is created only when either list is non-empty, so transforms_ stays
    // null otherwise.
    if ((appliedTransforms != null && !appliedTransforms.isEmpty())
        || (transforms != null && !transforms.isEmpty())) {
      transforms_ = new TransformsImpl(appliedTransforms, transforms);
    }
    result_ = result;
    id_ = id;
    // Cloned, so later changes to the caller's array do not alter the stored digest.
    digestValue_ = digestValue == null ? null : digestValue.clone();
  }

  public ReferenceImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    unmarshal(context);
    // unmarshal has already set digestMethod_ through putChildStructure; DigestValue is read
    // directly from the element.
    digestValueElem_ = child((Element) node, "DigestValue");
    if (digestMethod_ == null || digestValueElem_ == null) {
      throw new MarshalException("Reference lacks its DigestMethod or DigestValue.");
    }
    digestValue_ = getBytesFromElement(digestValueElem_);
  }

  public String getLocalName() {
    return "Reference";
  }

  public DigestMethod getDigestMethod() {
    return digestMethod_;
  }

  public byte[] getDigestValue() {
    return digestValue_ == null ? null : digestValue_.clone();
  }

  public byte[] getCalculatedDigestValue() {
    return calculatedDigestValue_ == null ? null : calculatedDigestValue_.clone();
  }

  /** Reference caching is not supported; null. */
  public Data getDereferencedData() {
    return null;
  }

  /** Reference caching is not supported; null. */
  public InputStream getDigestInputStream() {
    return null;
  }

  /** Compares the digest of the data with the DigestValue; the result is kept. */
  public boolean validate(XMLValidateContext context) throws XMLSignatureException {
    if (context == null) throw new NullPointerException("Argument 'context' must not be null.");
    // After the first call, the cached result is returned without dereferencing again, even for a
    // different context.
    if (validity_ == null) {
      calculatedDigestValue_ = digest(dereference(context), context);
      validity_ = Boolean.valueOf(MessageDigest.isEqual(calculatedDigestValue_, digestValue_));
    }
    return validity_.booleanValue();
  }

  /** Computes the digest and writes it into the marshalled DigestValue. */
  void digest(XMLSignContext context) throws XMLSignatureException, MarshalException {
    // A given result_ skips dereferencing but still passes through transforms_.
    digestValue_ = digest(result_ != null ? result_ : dereference(context), context);
    setBytes(digestValueElem_, digestValue_, (DOMCryptoContext) context);
  }

  private Data dereference(XMLCryptoContext context) throws XMLSignatureException {
    try {
      return dereferenceURI(context);
    } catch (URIReferenceException e) {
      throw new XMLSignatureException("Cannot dereference '" + uri_ + "'. " + e.getMessage(), e);
    }
  }

  private byte[] digest(Data data, XMLCryptoContext context) throws XMLSignatureException {
    try {
      if (transforms_ != null) {
        // Each transform in the Transforms structure is applied to the data.
        data = transforms_.applyTransforms(context, data);
      }
      // A node-set left after the transforms is canonicalized with inclusive canonicalization
      // without comments, so what is digested is always octets from here on.
      if (data instanceof NodeSetData) {
        data = new TransformImpl(CanonicalizationMethod.INCLUSIVE, (TransformParameterSpec) null)
          .transform(data, context);
      }
      MessageDigest md = DigestMethodImpl.messageDigest(digestMethod_.getAlgorithm());
      InputStream in = ((OctetStreamData) data).getOctetStream();
      byte[] buf = new byte[4096];
      // Reads in 4096-byte chunks until read returns -1, each chunk feeding the digest.
      for (int n; (n = in.read(buf)) > 0;) {
        md.update(buf, 0, n);
      }
      return md.digest();
    } catch (GeneralSecurityException | TransformException | IOException e) {
      throw new XMLSignatureException("Cannot digest '" + uri_ + "'. " + e.getMessage(), e);
    }
  }

  protected List getChildStructures() {
    List children = super.getChildStructures();
    // DigestMethod is placed after the inherited children, matching the order of Transforms before
    // DigestMethod.
    children.add(digestMethod_);
    return children;
  }

  protected void putChildStructure(DOMStructure child) throws MarshalException {
    super.putChildStructure(child);
    if (child instanceof DigestMethod) {
      digestMethod_ = (DigestMethod) child;
    }
  }

  public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
    super.marshal(context, parent, nextSibling);
    // A DigestValue is appended only when this element lacks one, so marshalling an unmarshalled
    // reference keeps its existing value. It becomes the last child, after what super marshalled.
    if (digestValueElem_ == null || digestValueElem_.getParentNode() != getNode()) {
      digestValueElem_ = appendChild((Element) getNode(), "DigestValue");
      if (digestValue_ != null) {
        setBytes(digestValueElem_, digestValue_, context);
      }
    }
    return getNode();
  }
}
