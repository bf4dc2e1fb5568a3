package iaik.xml.crypto.xades;

import java.util.Date;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMCryptoContext;

/**
 * The xades:QualifyingProperties element: the signed signature properties (SigningTime,
 * SigningCertificateV2) and the unsigned signature properties.
 */
public interface QualifyingProperties extends XMLStructure {

  /** The Type of the ds:Reference to the xades:SignedProperties. */
  String SIGNED_PROPERTIES_TYPE = "http://uri.etsi.org/01903#SignedProperties";

  /** The reference to the signature, "#" and its Id. */
  String getTarget();

  /**
   * The Id of the xades:SignedProperties; the ds:Reference whose Type is SIGNED_PROPERTIES_TYPE
   * points at it as "#" and this Id, so it must match the element's Id attribute.
   */
  String getSignedPropertiesId();

  /** null if there is none */
  Date getSigningTime();

  /** null if there is none */
  SigningCertificateV2 getSigningCertificate();

  /** The xades:UnsignedSignatureProperties in document order. */
  List getUnsignedSignatureProperties();

  /**
   * Appends an unsigned signature property; if the properties are marshalled already, it is
   * marshalled into them at once.
   */
  void addUnsignedSignatureProperty(XMLStructure property, DOMCryptoContext context)
      throws MarshalException;

  /** The xadesv141:TimeStampValidationData that belong to the time-stamp. */
  List getTimeStampValidationData(XAdESTimeStamp timeStamp, DOMCryptoContext context)
      throws MarshalException;
}
