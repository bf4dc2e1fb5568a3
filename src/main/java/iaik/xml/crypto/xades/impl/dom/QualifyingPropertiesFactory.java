/*
 * Constructs the XAdES property objects for signing and for extending signatures made before. An
 * instance comes from a provider service lookup, and each factory method only builds the matching
 * DOM implementation from its arguments. Nothing is marshalled here: the objects get their
 * elements when they are marshalled into a signature, or passed to
 * QualifyingProperties.addUnsignedSignatureProperty. The qualifying properties and signing
 * certificate belong to a new signature. Time-stamps, certificate values, revocation values and
 * validation data fit into the list of unsigned signature properties, whose order decides what an
 * archive time-stamp covers.
 */
package iaik.xml.crypto.xades.impl.dom;

import iaik.xml.crypto.xades.CertificateValues;
import iaik.xml.crypto.xades.QualifyingProperties;
import iaik.xml.crypto.xades.RevocationValues;
import iaik.xml.crypto.xades.SigningCertificateV2;
import iaik.xml.crypto.xades.XAdESTimeStamp;
import iaik.xml.crypto.xades.impl.dom.properties.ArchiveTimeStampImpl;
import iaik.xml.crypto.xades.impl.dom.properties.CertificateValuesImpl;
import iaik.xml.crypto.xades.impl.dom.properties.QualifyingPropertiesImpl;
import iaik.xml.crypto.xades.impl.dom.properties.RevocationValuesImpl;
import iaik.xml.crypto.xades.impl.dom.properties.SignatureTimeStampImpl;
import iaik.xml.crypto.xades.impl.dom.properties.SigningCertificateV2Impl;
import iaik.xml.crypto.xades.impl.dom.properties.TimeStampValidationDataImpl;

import java.security.GeneralSecurityException;
import java.security.Provider;
import java.util.Date;
import java.util.List;

import javax.xml.crypto.NoSuchMechanismException;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;

/**
 * Makes XAdES properties for new signatures, and time-stamps and validation data for signatures
 * made before. Get it from the provider's "QualifyingPropertiesFactory" service.
 */
public class QualifyingPropertiesFactory {

  /**
   * The provider must offer a "QualifyingPropertiesFactory" service of the mechanism type, and
   * newInstance gets a null constructor parameter, so the registered class needs a no-argument
   * constructor.
   */
  public static QualifyingPropertiesFactory getInstance(String mechanismType, Provider provider) {
    // getService returns null when the provider has no such service; the NullPointerException that
    // follows is caught below too, so any failure reaches the caller as NoSuchMechanismException.
    Provider.Service service = provider.getService("QualifyingPropertiesFactory", mechanismType);
    try {
      return (QualifyingPropertiesFactory) service.newInstance(null);
    } catch (Exception e) {
      throw new NoSuchMechanismException("No QualifyingPropertiesFactory for " + mechanismType, e);
    }
  }

  /**
   * target is "#" and the signature's Id; the signed properties get the Id, which a reference of
   * type QualifyingProperties.SIGNED_PROPERTIES_TYPE names.
   */
  public QualifyingProperties newQualifyingProperties(String target, String signedPropertiesId,
      Date signingTime, SigningCertificateV2 signingCertificate, List unsignedSignatureProperties) {
    // The unsigned property list is copied into the new object's own list, so later changes to the
    // caller's list have no effect; a null list gives none.
    return new QualifyingPropertiesImpl(target, signedPropertiesId, signingTime, signingCertificate,
      unsignedSignatureProperties);
  }

  /** the signing certificate first, then its chain */
  public SigningCertificateV2 newSigningCertificateV2(List certificates, DigestMethod digestMethod)
      throws GeneralSecurityException {
    // Only the digest method's algorithm URI is passed on, not its parameters.
    return new SigningCertificateV2Impl(certificates, digestMethod.getAlgorithm());
  }

  public XAdESTimeStamp newSignatureTimeStamp(CanonicalizationMethod canonicalizationMethod, String id) {
    return new SignatureTimeStampImpl(canonicalizationMethod, id);
  }

  public XAdESTimeStamp newArchiveTimeStamp(CanonicalizationMethod canonicalizationMethod, String id) {
    return new ArchiveTimeStampImpl(canonicalizationMethod, id);
  }

  public CertificateValues newCertificateValues(List certificates, String id) {
    return new CertificateValuesImpl(certificates, id);
  }

  public RevocationValues newRevocationValues(List crls, List ocspResponses, String id) {
    // Revocation values made here never carry other values: the null third argument leaves the
    // implementation's list of xades:OtherValue content empty.
    return new RevocationValuesImpl(crls, ocspResponses, null, id);
  }

  /** uri is "#" and the Id of the time-stamp the values are for */
  public XMLStructure newTimeStampValidationData(CertificateValues certificateValues,
      RevocationValues revocationValues, String uri, String id) {
    // The validation data is later matched to its time-stamp through the uri, so the time-stamp
    // needs that Id.
    return new TimeStampValidationDataImpl(certificateValues, revocationValues, uri, id);
  }
}
