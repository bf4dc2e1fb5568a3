/*
 * Holds the signed properties (Target, SignedProperties Id, signing time, SigningCertificateV2)
 * and a growing list of unsigned signature properties, and maps them to and from the DOM. A new
 * instance writes everything on its first marshal: marshalContent puts SignedProperties first,
 * then the unsigned properties. After that, addUnsignedSignatureProperty marshals only properties
 * without a node, so time-stamps and validation data can be appended after signing while the
 * signed part stays as it is. Unmarshalling reads SignedProperties directly, registers its Id so a
 * reference can point at it, and turns each recognised child of UnsignedSignatureProperties into a
 * structure. getTimeStampValidationData and addValues gather the values needed to validate a
 * time-stamp.
 */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.xades.CertificateValues;
import iaik.xml.crypto.xades.QualifyingProperties;
import iaik.xml.crypto.xades.RevocationValues;
import iaik.xml.crypto.xades.SigningCertificateV2;
import iaik.xml.crypto.xades.TimeStampValidationData;
import iaik.xml.crypto.xades.XAdESTimeStamp;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The xades:QualifyingProperties element with its xades:SignedProperties (SigningTime,
 * SigningCertificateV2) and xades:UnsignedProperties. Its properties are unmarshalled through
 * the XadesDOMStructure registry; unregistered ones are left out.
 */
public class QualifyingPropertiesImpl extends XadesDOMStructure implements QualifyingProperties {

  /**
   * target_ is written as the Target attribute; signedPropertiesId_ is the SignedProperties Id
   * that a reference names.
   */
  protected String target_, signedPropertiesId_;

  protected Date signingTime_;

  protected SigningCertificateV2 signingCertificate_;

  /**
   * The order of this list is the order in the DOM, and an archive time-stamp covers the
   * properties before it.
   */
  protected List unsignedSignatureProperties_ = new ArrayList();

  public QualifyingPropertiesImpl(String target, String signedPropertiesId, Date signingTime,
      SigningCertificateV2 signingCertificate, List unsignedSignatureProperties) {
    target_ = target;
    signedPropertiesId_ = signedPropertiesId;
    signingTime_ = signingTime;
    signingCertificate_ = signingCertificate;
    // The caller's list is copied; null gives an empty one.
    if (unsignedSignatureProperties != null) {
      unsignedSignatureProperties_.addAll(unsignedSignatureProperties);
    }
  }

  public QualifyingPropertiesImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    unmarshal(context);
  }

  public String getLocalName() {
    return "QualifyingProperties";
  }

  public String getTarget() {
    return target_;
  }

  public String getSignedPropertiesId() {
    return signedPropertiesId_;
  }

  public Date getSigningTime() {
    return signingTime_;
  }

  public SigningCertificateV2 getSigningCertificate() {
    return signingCertificate_;
  }

  public List getUnsignedSignatureProperties() {
    // A read-only view: properties are added through addUnsignedSignatureProperty so they also get
    // marshalled.
    return Collections.unmodifiableList(unsignedSignatureProperties_);
  }

  public void addUnsignedSignatureProperty(XMLStructure property, DOMCryptoContext context)
      throws MarshalException {
    // The property is appended last; once the element exists it is written at once (with any other
    // pending one) at the end of UnsignedSignatureProperties, otherwise the first marshal writes
    // it. It must be an iaik DOMStructure, as marshalUnsigned casts it.
    unsignedSignatureProperties_.add(property);
    if (getNode() != null) {
      marshalUnsigned(context);
    }
  }

  /** Those whose URI references the time-stamp (resolved through the context's Ids). */
  public List getTimeStampValidationData(XAdESTimeStamp timeStamp, DOMCryptoContext context)
      throws MarshalException {
    List data = new ArrayList();
    // Matching is by identity with the resolved time-stamp, so only the very object the context's
    // Id leads to counts; no match gives an empty list.
    for (Iterator it = unsignedSignatureProperties_.iterator(); it.hasNext();) {
      Object p = it.next();
      if (p instanceof TimeStampValidationDataImpl
          && ((TimeStampValidationDataImpl) p).resolveTimeStamp(context) == timeStamp) {
        data.add(p);
      }
    }
    return data;
  }

  /**
   * Adds the values of a CertificateValues, RevocationValues or TimeStampValidationData to the
   * lists of certificates, CRLs and OCSP responses.
   */
  public static void addValues(Object property, List certificates, List crls, List ocsps) {
    // A TimeStampValidationData recurses into its two parts; a null part, or any other type, fails
    // every instanceof check and adds nothing. Values are appended as they come, without removing
    // duplicates.
    if (property instanceof TimeStampValidationData) {
      addValues(((TimeStampValidationData) property).getCertificateValues(), certificates, crls, ocsps);
      addValues(((TimeStampValidationData) property).getRevocationValues(), certificates, crls, ocsps);
    } else if (property instanceof CertificateValues) {
      certificates.addAll(((CertificateValues) property).getCertificates());
    } else if (property instanceof RevocationValues) {
      crls.addAll(((RevocationValues) property).getCRLs());
      ocsps.addAll(((RevocationValues) property).getOCSPResponses());
    }
  }

  protected void marshalAttributes(DOMCryptoContext context, Element elem) throws MarshalException {
    super.marshalAttributes(context, elem);
    // The Target attribute is written only when set.
    if (target_ != null) {
      elem.setAttributeNS(null, "Target", target_);
    }
  }

  protected void unmarshalAttributes(NamedNodeMap attributes, DOMCryptoContext context) {
    // A missing Target leaves target_ null.
    Node target = attributes.getNamedItemNS(null, "Target");
    target_ = target == null ? null : target.getNodeValue();
  }

  /** Reads the signed properties and unmarshals the unsigned signature properties. */
  protected void unmarshalStructures(NodeList nodes, DOMCryptoContext context) throws MarshalException {
    Element signed = child(getNode(), XADES_NS, "SignedProperties");
    if (signed != null) {
      // The Id is registered so a reference URI "#" plus that Id can be dereferenced to
      // SignedProperties.
      signedPropertiesId_ = registerId(signed, context);
      Element properties = child(signed, XADES_NS, "SignedSignatureProperties");
      // child returns null for a null parent, so without SignedSignatureProperties both signing
      // time and certificate stay null.
      Element time = child(properties, XADES_NS, "SigningTime");
      try {
        // A time that cannot be parsed fails the whole unmarshalling as a MarshalException.
        signingTime_ = time == null ? null : DOMUtils.getDateTimeFromElementChildren(time);
      } catch (ParseException e) {
        throw new MarshalException("Invalid SigningTime. " + e.getMessage(), e);
      }
      Element certificate = child(properties, XADES_NS, "SigningCertificateV2");
      // getInstance goes through the registry, where SigningCertificateV2 maps to
      // SigningCertificateV2Impl.
      signingCertificate_ = certificate == null ? null
        : (SigningCertificateV2) getInstance(certificate, context);
    }
    Node unsigned = child(child(getNode(), XADES_NS, "UnsignedProperties"), XADES_NS,
      "UnsignedSignatureProperties");
    for (Node n = unsigned == null ? null : unsigned.getFirstChild(); n != null; n = n.getNextSibling()) {
      // Whitespace and other non-element nodes are skipped, and so is any element for which
      // getInstance returns null.
      DOMStructure property = n.getNodeType() == Node.ELEMENT_NODE ? getInstance(n, context) : null;
      if (property != null) {
        unsignedSignatureProperties_.add(property);
      }
    }
  }

  /** The element's Id, registered as its ID in the DOM and the context; null if none. */
  private static String registerId(Element element, DOMCryptoContext context) {
    // getAttributeNS gives an empty string for a missing attribute, so hasAttributeNS is checked
    // first to return null instead.
    String id = element.hasAttributeNS(null, "Id") ? element.getAttributeNS(null, "Id") : null;
    if (id != null) {
      // The Id is marked both in the DOM and in the context, so either lookup finds the element by
      // Id.
      element.setIdAttributeNS(null, "Id", true);
      context.setIdAttributeNS(element, null, "Id");
    }
    return id;
  }

  protected void marshalContent(DOMCryptoContext context, Element elem) throws MarshalException {
    // SignedProperties and SignedSignatureProperties are always written, even when empty; the
    // signing time goes in before the signing certificate.
    Element signed = appendChild(elem, XADES_NS, "SignedProperties", context);
    if (signedPropertiesId_ != null) {
      signed.setAttributeNS(null, "Id", signedPropertiesId_);
      registerId(signed, context);
    }
    Element properties = appendChild(signed, XADES_NS, "SignedSignatureProperties", context);
    if (signingTime_ != null) {
      DOMUtils.addDateTimeToElement(appendChild(properties, XADES_NS, "SigningTime", context), signingTime_);
    }
    if (signingCertificate_ != null) {
      ((DOMStructure) signingCertificate_).marshal(context, properties, null);
    }
    // The unsigned properties are written last, so UnsignedProperties follows SignedProperties.
    marshalUnsigned(context);
  }

  /** Marshals the unsigned signature properties not marshalled yet. */
  protected void marshalUnsigned(DOMCryptoContext context) throws MarshalException {
    // The containers are looked up in the DOM on every call, so each is created once and reused
    // afterwards.
    Element unsigned = child(getNode(), XADES_NS, "UnsignedProperties");
    Element properties = child(unsigned, XADES_NS, "UnsignedSignatureProperties");
    for (Iterator it = unsignedSignatureProperties_.iterator(); it.hasNext();) {
      javax.xml.crypto.dom.DOMStructure property = (javax.xml.crypto.dom.DOMStructure) it.next();
      // A property with a node was already marshalled or was unmarshalled, so it is skipped and
      // repeated calls write nothing twice.
      if (property.getNode() == null) {
        // The containers are created only when a property is pending, so no empty
        // UnsignedProperties gets written.
        if (properties == null) {
          unsigned = unsigned != null ? unsigned : appendChild((Element) getNode(), XADES_NS, "UnsignedProperties", context);
          properties = appendChild(unsigned, XADES_NS, "UnsignedSignatureProperties", context);
        }
        ((DOMStructure) property).marshal(context, properties, null);
      }
    }
  }
}
