package iaik.xml.crypto.dsig;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dom.XmldsigDOMStructure;
import iaik.xml.crypto.utils.URI;
import iaik.xml.crypto.utils.URIException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dom.DOMURIReference;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * An element whose URI and Type attributes name data (ds:Reference, ds:RetrievalMethod,
 * xenc:CipherReference), with an optional Transforms child of its own namespace. The URI is
 * dereferenced through the context's URIDereferencer, or the provider's.
 */
public abstract class URIReferenceImpl extends XmldsigDOMStructure implements DOMURIReference {

  /**
   * Either may be null, meaning the attribute is absent; unmarshalling reads both back from the
   * element.
   */
  protected String uri_, type_;

  /** Null if there are no transforms. */
  protected TransformsType transforms_;

  /** @throws IllegalArgumentException if the URI is not RFC 2396 compliant */
  protected URIReferenceImpl(String uri, String type) {
    // Only the syntax is checked here; a null URI is accepted, and nothing is dereferenced at
    // construction.
    if (uri != null) {
      try {
        new URI(uri);
      } catch (URIException e) {
        throw new IllegalArgumentException(e.getMessage());
      }
    }
    uri_ = uri;
    type_ = type;
  }

  protected URIReferenceImpl(Node node) {
    super(node);
  }

  public String getURI() {
    return uri_;
  }

  public String getType() {
    return type_;
  }

  public List getTransforms() {
    // Without a Transforms child the list is empty, never null.
    return transforms_ == null ? Collections.EMPTY_LIST : transforms_.getTransforms();
  }

  public Node getHere() {
    return super.getHere();
  }

  /** The data the URI names, before any transform. */
  protected Data dereferenceURI(XMLCryptoContext context) throws URIReferenceException {
    // A dereferencer set on the context takes precedence over the provider's default one.
    URIDereferencer d = context.getURIDereferencer();
    return (d != null ? d : XSecProvider.getInstance().getURIDereferencer()).dereference(this, context);
  }

  protected List getChildStructures() {
    List children = new ArrayList();
    if (transforms_ != null) {
      children.add(transforms_);
    }
    return children;
  }

  /** Children are not linked to this parent, so an unmarshalled element can be marshalled again. */
  protected void putChildStructure(DOMStructure child) throws MarshalException {
    // Only a Transforms in this element's own namespace is taken; any other child is ignored.
    if (child instanceof TransformsType && getNamespace().equals(child.getNamespace())) {
      transforms_ = (TransformsType) child;
    }
  }

  protected void marshalAttributes(DOMCryptoContext context, Element elem) throws MarshalException {
    super.marshalAttributes(context, elem);
    setAttribute(elem, "URI", uri_);
    setAttribute(elem, "Type", type_);
  }

  protected void unmarshalAttributes(NamedNodeMap attributes, DOMCryptoContext context)
      throws MarshalException {
    super.unmarshalAttributes(attributes, context);
    uri_ = attribute(attributes, "URI");
    type_ = attribute(attributes, "Type");
  }
}
