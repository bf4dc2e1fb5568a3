/*
 * Keeps three lists, CRLs, OCSP responses and other values, and maps them to xades:CRLValues,
 * xades:OCSPValues and xades:OtherValues. Unmarshalling decodes each EncapsulatedCRLValue into an
 * iaik X509CRL and each EncapsulatedOCSPValue into an OCSPResponse, and wraps the first child node
 * of each OtherValue. Marshalling writes a container only for a list that is not empty. The
 * getters return the lists themselves, so values added before the first marshal are written, as
 * the base marshal writes content only when it creates the element.
 */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.x509.X509CRL;
import iaik.x509.ocsp.OCSPResponse;
import iaik.xml.crypto.xades.RevocationValues;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import java.security.cert.CRLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * The xades:RevocationValues element: xades:CRLValues, xades:OCSPValues and xades:OtherValues,
 * each present if it has values.
 */
public class RevocationValuesImpl extends XadesDOMStructure implements RevocationValues {

  protected List crls_ = new ArrayList(), ocsps_ = new ArrayList(), others_ = new ArrayList();

  /** crls are X509CRLs, ocsps OCSPResponses, others XMLStructures */
  public RevocationValuesImpl(List crls, List ocsps, List others, String id) {
    // Each given list is copied; a null list leaves its own list empty.
    add(crls_, crls);
    add(ocsps_, ocsps);
    add(others_, others);
    id_ = id;
  }

  public RevocationValuesImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    unmarshal(context);
    // A CRL or OCSP response that fails to decode fails the whole element as a MarshalException.
    try {
      for (Iterator it = values(node, "CRLValues", "EncapsulatedCRLValue").iterator(); it.hasNext();) {
        crls_.add(new X509CRL(getBytesFromElement((Element) it.next())));
      }
      for (Iterator it = values(node, "OCSPValues", "EncapsulatedOCSPValue").iterator(); it.hasNext();) {
        ocsps_.add(new OCSPResponse(getBytesFromElement((Element) it.next())));
      }
    } catch (Exception e) {
      throw new MarshalException("Invalid revocation value. " + e.getMessage(), e);
    }
    for (Iterator it = values(node, "OtherValues", "OtherValue").iterator(); it.hasNext();) {
      // Only the first child node of an OtherValue is kept, whatever its type; an empty OtherValue
      // adds nothing.
      Node value = ((Element) it.next()).getFirstChild();
      if (value != null) {
        others_.add(new javax.xml.crypto.dom.DOMStructure(value));
      }
    }
  }

  private static void add(List to, List from) {
    if (from != null) {
      to.addAll(from);
    }
  }

  private static List values(Node node, String container, String value) {
    // child gives null for a missing container and children gives an empty list for a null parent,
    // so an absent container yields no values.
    return children(child(node, XADES_NS, container), XADES_NS, value);
  }

  public String getLocalName() {
    return "RevocationValues";
  }

  public List getCRLs() {
    return crls_;
  }

  public List getOCSPResponses() {
    return ocsps_;
  }

  public List getOtherValues() {
    return others_;
  }

  protected void unmarshalAttributes(NamedNodeMap attributes, DOMCryptoContext context)
      throws MarshalException {
    id_ = unmarshalIDAttribute(attributes, context, "Id");
  }

  protected void marshalContent(DOMCryptoContext context, Element elem) throws MarshalException {
    try {
      // values is null only for an empty list, whose loop then never runs, so appendBytes never
      // gets a null parent.
      Element values = crls_.isEmpty() ? null : appendChild(elem, XADES_NS, "CRLValues", context);
      for (Iterator it = crls_.iterator(); it.hasNext();) {
        // Marshalling accepts any java.security.cert.X509CRL, not only the iaik class
        // unmarshalling creates.
        appendBytes(values, XADES_NS, "EncapsulatedCRLValue", ((java.security.cert.X509CRL) it.next()).getEncoded(), context);
      }
    } catch (CRLException e) {
      throw new MarshalException("Cannot encode CRL. " + e.getMessage(), e);
    }
    Element values = ocsps_.isEmpty() ? null : appendChild(elem, XADES_NS, "OCSPValues", context);
    for (Iterator it = ocsps_.iterator(); it.hasNext();) {
      appendBytes(values, XADES_NS, "EncapsulatedOCSPValue", ((OCSPResponse) it.next()).getEncoded(), context);
    }
    values = others_.isEmpty() ? null : appendChild(elem, XADES_NS, "OtherValues", context);
    for (Iterator it = others_.iterator(); it.hasNext();) {
      // Each other value must be a javax DOMStructure; its node is deep-imported into this
      // document, so a copy is appended and the original node stays where it was.
      Node value = ((javax.xml.crypto.dom.DOMStructure) it.next()).getNode();
      appendChild(values, XADES_NS, "OtherValue", context).appendChild(
        elem.getOwnerDocument().importNode(value, true));
    }
  }
}
