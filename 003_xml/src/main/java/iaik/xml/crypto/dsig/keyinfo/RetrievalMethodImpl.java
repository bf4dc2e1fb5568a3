package iaik.xml.crypto.dsig.keyinfo;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dsig.TransformsImpl;
import iaik.xml.crypto.dsig.URIReferenceImpl;

import java.util.ArrayList;
import java.util.Collections;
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

  /** Null if there are no transforms. */
  protected TransformsImpl transforms_;

  public RetrievalMethodImpl(String uri, String type, List transforms) {
    super(uri, type);
    if (uri == null) throw new NullPointerException("Argument 'uri' must not be null.");
    if (transforms != null && !transforms.isEmpty()) {
      transforms_ = new TransformsImpl(transforms);
    }
  }

  public RetrievalMethodImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    unmarshal(context);
    if (uri_ == null) throw new MarshalException("RetrievalMethod lacks its URI.");
  }

  public String getLocalName() {
    return "RetrievalMethod";
  }

  public List getTransforms() {
    return transforms_ == null ? Collections.EMPTY_LIST : transforms_.getTransforms();
  }

  public Data dereference(XMLCryptoContext context) throws URIReferenceException {
    if (context == null) throw new NullPointerException("Argument 'context' must not be null.");
    Data data = dereferenceURI(context);
    try {
      return transforms_ == null ? data : transforms_.applyTransforms(context, data);
    } catch (TransformException e) {
      throw new URIReferenceException("Cannot transform '" + uri_ + "'. " + e.getMessage(), e);
    }
  }

  protected List getChildStructures() {
    List children = new ArrayList();
    if (transforms_ != null) {
      children.add(transforms_);
    }
    return children;
  }

  protected void putChildStructure(DOMStructure child) {
    if (child instanceof TransformsImpl) {
      transforms_ = (TransformsImpl) child;
    }
  }
}
