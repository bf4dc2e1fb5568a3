package iaik.xml.crypto.xades;

import javax.xml.crypto.XMLStructure;

/**
 * The xadesv141:TimeStampValidationData property: the certificates and revocation values to
 * validate a time-stamp with, which its URI references.
 */
public interface TimeStampValidationData extends XMLStructure {

  String getId();

  /** "#" and the time-stamp's Id, or null */
  String getURI();

  /**
   * QualifyingPropertiesImpl.addValues adds nothing for a null result of this or
   * getRevocationValues.
   */
  CertificateValues getCertificateValues();

  RevocationValues getRevocationValues();
}
