/*
 * Points to cipher text outside the xenc:CipherData by URI, with optional transforms in an
 * xenc:Transforms child. dereference resolves the URI through URIReferenceImpl, applies any
 * transforms and requires an octet stream as the result. Dereferencing failures and transform
 * failures are both reported as XMLEncryptionException. The nested Transforms class reuses
 * TransformsType but gives its element the xenc namespace.
 */
package iaik.xml.crypto.enc;

import iaik.xml.crypto.dom.XencDOMStructure;
import iaik.xml.crypto.dsig.TransformsType;
import iaik.xml.crypto.dsig.URIReferenceImpl;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.enc.CipherReference;
import javax.xml.crypto.enc.XMLEncryptionException;

import org.w3c.dom.Node;

/**
 * The xenc:CipherReference element: its URI, run through its xenc:Transforms, gives the cipher
 * text.
 */
public class CipherReferenceImpl extends URIReferenceImpl implements CipherReference {

  public CipherReferenceImpl(String uri, List transforms) {
    // The type argument is always null here, since this constructor takes none.
    super(uri, null);
    if (uri == null) throw new NullPointerException("Argument 'uri' must not be null.");
    if (transforms != null && !transforms.isEmpty()) {
      // Uses the nested xenc Transforms rather than TransformsImpl, so the element takes the xenc
      // namespace.
      transforms_ = new Transforms(transforms);
    }
  }

  public CipherReferenceImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    unmarshal(context);
    // The URI is required. unmarshal fills uri_ from the element, so the check follows it.
    if (uri_ == null) throw new MarshalException("CipherReference lacks its URI.");
  }

  public String getLocalName() {
    return "CipherReference";
  }

  public String getNamespace() {
    // Places the element in the xenc namespace.
    return XencDOMStructure.XMLENC_NS;
  }

  /** The cipher text the URI and transforms give. */
  public InputStream dereference(XMLCryptoContext context) throws XMLEncryptionException {
    try {
      Data data = dereferenceURI(context);
      if (transforms_ != null) {
        data = transforms_.applyTransforms(context, data);
      }
      // A result that is not an OctetStreamData, such as a node set, is refused, because the
      // cipher text must be octets.
      if (data instanceof OctetStreamData) {
        return ((OctetStreamData) data).getOctetStream();
      }
      throw new XMLEncryptionException("CipherReference '" + uri_ + "' does not give octets.");
    } catch (URIReferenceException | TransformException e) {
      // Both failure kinds are wrapped, so callers handle a single exception type.
      throw new XMLEncryptionException("Cannot dereference CipherReference '" + uri_ + "'. "
        + e.getMessage(), e);
    }
  }

  /** The xenc:Transforms element of a CipherReference. */
  public static class Transforms extends TransformsType {

    public Transforms(List transforms) {
      super(transforms);
    }

    public Transforms(DOMCryptoContext context, Node node) throws MarshalException {
      super(node);
      // The list is created before unmarshal, which adds the Transform children to it.
      transforms_ = new ArrayList();
      unmarshal(context);
    }

    public String getNamespace() {
      // Places the element in the xenc namespace, as CipherReference requires.
      return XencDOMStructure.XMLENC_NS;
    }
  }
}
