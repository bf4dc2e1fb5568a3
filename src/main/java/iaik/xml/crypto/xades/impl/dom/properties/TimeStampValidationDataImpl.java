/*
 * Models a XAdES v1.4.1 TimeStampValidationData element that carries certificate and revocation
 * values, built either from value objects or lists or parsed from a DOM node. An optional URI
 * attribute is stored as a bare-name fragment without the leading '#'. During marshalling and
 * unmarshalling that fragment is used to look up the linked time-stamp in the crypto context.
 * CertificateValues and RevocationValues reach the base class through getChildStructures and are
 * captured back through putChildStructure. The two resolveTimeStamp overloads return the cached
 * time-stamp or resolve it later, from the enclosing structure or from the context.
 */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.URI;
import iaik.xml.crypto.utils.URIException;
import iaik.xml.crypto.xades.AllDataObjectsTimeStamp;
import iaik.xml.crypto.xades.ArchiveTimeStamp;
import iaik.xml.crypto.xades.CertificateValues;
import iaik.xml.crypto.xades.IndividualDataObjectsTimeStamp;
import iaik.xml.crypto.xades.RefsOnlyTimeStamp;
import iaik.xml.crypto.xades.RefsOnlyTimeStampV2;
import iaik.xml.crypto.xades.RevocationValues;
import iaik.xml.crypto.xades.SigAndRefsTimeStamp;
import iaik.xml.crypto.xades.SigAndRefsTimeStampV2;
import iaik.xml.crypto.xades.SignatureTimeStamp;
import iaik.xml.crypto.xades.TimeStampValidationData;
import iaik.xml.crypto.xades.XAdESTimeStamp;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dom.DOMURIReference;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * <p>TimeStampValidationData represents the XAdES TimeStampValidationData element.
 */
public class TimeStampValidationDataImpl extends XadesDOMStructure implements TimeStampValidationData, DOMURIReference {

  private CertificateValues certificateValues;

  private RevocationValues revocationValues;

  private String id;

  /**
   * Holds only the fragment part of the reference, for example "ts-1"; getURI adds the '#' back.
   */
  private String uri;

  /**
   * Cached linked time-stamp, set by attribute marshalling, unmarshalling or resolveTimeStamp; it
   * stays null when the context has no entry for the id.
   */
  private XAdESTimeStamp timeStamp;


  public TimeStampValidationDataImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);

    // The check runs before unmarshal because the id lookups during unmarshalling read from the
    // context.
    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }
    unmarshal(context);
  }

  public TimeStampValidationDataImpl(List certificates, List crls, List ocsps, List others,
          String uri, String id) {

    // Each list is wrapped in a value object whose own id is null.
    this(new CertificateValuesImpl(certificates, null),
            new RevocationValuesImpl(crls, ocsps, others, null), uri, id);

  }

  public TimeStampValidationDataImpl(CertificateValues certificateValues,
          RevocationValues revocationValues, String uri, String id) {
    super();

    this.certificateValues = certificateValues;
    this.revocationValues = revocationValues;
    // A non-null URI goes through setURI validation and may throw IllegalArgumentException; a null
    // URI means no URI attribute is written.
    if (uri != null) {
      setURI(uri);
    }
    this.id = id;
  }

  public String getLocalName() {
    return ("TimeStampValidationData");
  }

  public String getNamespace() {
    return XADESV141_NS;
  }

  public String getId() {
    return id;
  }

  public String getURI() {
    // A stored "ts-1" is returned as "#ts-1", so the value round-trips through setURI.
    return uri != null ? "#" + uri : null;
  }

  public CertificateValues getCertificateValues() {
    return certificateValues;
  }

  public RevocationValues getRevocationValues() {
    return revocationValues;
  }

  protected List getChildStructures() {
    // Children are appended after the base class's own children, certificate values before
    // revocation values, and null members are skipped.
    List children = super.getChildStructures();
    if (null != certificateValues) {
      children.add(certificateValues);
    }
    if (null != revocationValues) {
      children.add(revocationValues);
    }
    return children;
  }

  protected void putChildStructure(DOMStructure structure) throws MarshalException {
    super.putChildStructure(structure);
    // Each match returns at once, so an object implementing both interfaces would only be stored
    // as certificateValues.
    if (structure instanceof CertificateValues) {
      certificateValues = (CertificateValues) structure;
      return;
    }
    if (structure instanceof RevocationValues) {
      revocationValues = (RevocationValues) structure;
      return;
    }
  }

  protected Attr marshalIDAttribute(DOMCryptoContext context, Element elem) {
    super.marshalIDAttribute(context, elem);
    if (id != null) {
      // The Id attribute is created on the owner document and returned, but it is not attached to
      // elem here; null is returned when no id is set.
      Attr idAttr = elem.getOwnerDocument().createAttributeNS("", "Id");
      idAttr.setValue(id);
      return idAttr;
    }

    return null;
  }

  protected void marshalAttributes(DOMCryptoContext context, Element parent)
          throws MarshalException {
    super.marshalAttributes(context, parent);

    Document doc = DOMUtils.getOwnerDocument(parent);

    // attach URI
    if (uri != null) {
      Attr uriAttr = doc.createAttributeNS("", "URI");
      uriAttr.setValue(getURI());
      parent.setAttributeNodeNS(uriAttr);

      // The lookup runs at marshal time, so the referenced time-stamp must already be registered
      // in the context under this id; a non-time-stamp entry makes the cast fail.
      timeStamp = (XAdESTimeStamp) context.get(DOMStructure.newIDforLookUp(uri));
    }

  }

  protected void unmarshalAttributes(NamedNodeMap attrs, DOMCryptoContext context)
          throws MarshalException {
    super.unmarshalAttributes(attrs, context);

    // "UR" is only used when no "URI" attribute is present
    Attr urAttr = (Attr) attrs.getNamedItemNS(null, "UR");
    // A "URI" attribute takes precedence; the "UR" attribute is used only when "URI" is absent.
    Attr uriAttr = (Attr) attrs.getNamedItemNS(null, "URI");
    uriAttr = uriAttr != null ? uriAttr : urAttr;

    if (uriAttr != null) {
      try {
        this.setURI(uriAttr.getValue());
        // This depends on setURI on the previous line having just stored the fragment in the uri
        // field.
        this.timeStamp = (XAdESTimeStamp) context.get(DOMStructure.newIDforLookUp(uri));
      } catch (final ClassCastException ex) {
        // The anonymous subclass exposes the ClassCastException through getCause, because the
        // message-only constructor is used.
        throw new MarshalException(getLocalName()
                + " element doesn't contain a valid URI-attribute. It MUST refer to a TimeStamp.") {
          private final ClassCastException cause;

          {
            cause = ex;
          }

          public Throwable getCause() {
            return (cause);
          }
        };
      } catch (final IllegalArgumentException ex) {
        // Reached when setURI rejects the value as unparsable or as not a bare-name reference.
        throw new MarshalException(getLocalName()
                + " element doesn't contain a valid URI-attribute.");
      }
    }

    // The Id is read after the URI, so a URI failure aborts before any id is set.
    id = unmarshalIDAttribute(attrs, context, "Id");

  }

  public void setURI(String unescapedURIreference) {

    URI uri;
    try {
      uri = new URI(unescapedURIreference);
    } catch (URIException ex) {
      throw new IllegalArgumentException(ex.getMessage());
    }

    // A rejected value leaves the stored uri unchanged.
    if (!uri.isReference()) {
      throw new IllegalArgumentException("URI '" + unescapedURIreference
              + "' is not a valid barename XPointer.");
    }
    String reference = uri.getReference();

    // Scheme-based pointers such as "#xpointer(id('ts-1'))" are rejected, so only plain names like
    // "#ts-1" are accepted.
    if (reference.startsWith("xpointer(") || reference.startsWith("xmlns(")) {
      throw new IllegalArgumentException("URI '" + unescapedURIreference
              + "' is not a valid barename XPointer.");
    }

    this.uri = reference;
  }

  public String toString() {
    StringBuffer output = new StringBuffer();
    // Id and URI are left out of the text form.
    output.append("  " + getLocalName() + ":\n");
    output.append("    CertificateValues : " + this.getCertificateValues() + "\n");
    output.append("    RevocationValues : " + this.getRevocationValues() + "\n");

    return output.toString();
  }

  public String getType() {
    // No Type attribute is defined for this element.
    return null;
  }

  public Node getHere() {
    return (super.getHere());
  }

  /**
   * Returns the referenced time-stamp, falling back to the enclosing time-stamp structure
   * for signature and validation-data time-stamps.
   */
  XAdESTimeStamp resolveTimeStamp(DOMStructure timeStampValidationDataParent)
          throws MarshalException {
	if (timeStamp != null) {
		return timeStamp;
	} else if (timeStampValidationDataParent instanceof XAdESTimeStamp) {
      // Signature, refs-only, sig-and-refs (both versions) and archive time-stamps cover their own
      // validation data, so the enclosing structure becomes the cached time-stamp.
      if (timeStampValidationDataParent instanceof SignatureTimeStamp
        || timeStampValidationDataParent instanceof RefsOnlyTimeStamp
        || timeStampValidationDataParent instanceof RefsOnlyTimeStampV2
        || timeStampValidationDataParent instanceof SigAndRefsTimeStamp
        || timeStampValidationDataParent instanceof SigAndRefsTimeStampV2
        || timeStampValidationDataParent instanceof ArchiveTimeStamp) {

        timeStamp = (XAdESTimeStamp) timeStampValidationDataParent;
      } else if (timeStampValidationDataParent instanceof IndividualDataObjectsTimeStamp
        || timeStampValidationDataParent instanceof AllDataObjectsTimeStamp) {

        // Data-object time-stamps must name their target through the URI, so reaching this point
        // without a resolved time-stamp is an error.
        throw new MarshalException(
                "For IndividualDataObjectsTimeStamp or AllDataObjectTimeStamp "
                        + "the URI attribute within the corresponding xadesv141:TimeStampValidationData element SHALL be used to reference "
                        + "the specific signed container embedding time-stamp tokens whose validation data "
                        + "that element actually contains.");
      }
    }
    // Null is returned when the parent is not a XAdESTimeStamp, or is a XAdESTimeStamp outside
    // both groups.
    return timeStamp;
  }

  XAdESTimeStamp resolveTimeStamp(DOMCryptoContext context) throws MarshalException {

    // Unlike the parent-based overload, this one can only resolve through the stored URI.
    if (timeStamp != null) {
      return timeStamp;

    } else if (uri != null) {
      try {
        // A missing entry leaves the result null; the URI was already validated by setURI, so no
        // IllegalArgumentException path is needed.
        this.timeStamp = (XAdESTimeStamp) context.get(DOMStructure.newIDforLookUp(uri));
      } catch (final ClassCastException ex) {
        throw new MarshalException(getLocalName()
                + " element doesn't contain a valid URI-attribute. It MUST refer to a TimeStamp.") {
          private final ClassCastException cause;

          {
            cause = ex;
          }

          public Throwable getCause() {
            return (cause);
          }
        };
      }
    }

    return timeStamp;
  }

}
