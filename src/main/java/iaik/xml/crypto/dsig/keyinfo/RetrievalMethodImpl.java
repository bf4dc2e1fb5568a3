/*
 * Represents a ds:RetrievalMethod, whose URI and optional type are held by URIReferenceImpl,
 * together with optional transforms. dereference resolves the URI through the inherited
 * dereferenceURI. It runs the result through the transforms when there are any, and returns it
 * unchanged otherwise.
 */
package iaik.xml.crypto.dsig.keyinfo;

import iaik.xml.crypto.dsig.TransformsImpl;
import iaik.xml.crypto.dsig.URIReferenceImpl;

import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.keyinfo.RetrievalMethod;

import org.w3c.dom.Node;

/**
 * The ds:RetrievalMethod element: its dereferenced URI is run through its Transforms.
 */
public class RetrievalMethodImpl extends URIReferenceImpl implements RetrievalMethod {

  public RetrievalMethodImpl(String uri, String type, List transforms) {
    // super must come first in a constructor, so the null check on uri can only follow it.
    super(uri, type);
    if (uri == null) throw new NullPointerException("Argument 'uri' must not be null.");
    // A null or empty list leaves transforms_ null, so dereference returns the dereferenced data
    // untransformed.
    if (transforms != null && !transforms.isEmpty()) {
      transforms_ = new TransformsImpl(transforms);
    }
  }

  public RetrievalMethodImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    unmarshal(context);
    // The URI is required. unmarshal fills uri_ from the element, so the check can only run after
    // it.
    if (uri_ == null) throw new MarshalException("RetrievalMethod lacks its URI.");
  }

  public String getLocalName() {
    return "RetrievalMethod";
  }

  public Data dereference(XMLCryptoContext context) throws URIReferenceException {
    if (context == null) throw new NullPointerException("Argument 'context' must not be null.");
    Data data = dereferenceURI(context);
    try {
      return transforms_ == null ? data : transforms_.applyTransforms(context, data);
    } catch (TransformException e) {
      // TransformException is wrapped, so callers of dereference see only URIReferenceException.
      throw new URIReferenceException("Cannot transform '" + uri_ + "'. " + e.getMessage(), e);
    }
  }
}
