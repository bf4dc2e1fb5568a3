package iaik.xml.crypto.xades;

import java.util.List;

import javax.xml.crypto.XMLStructure;

/**
 * The xades:CertificateValues property: encapsulated X.509 certificates.
 */
public interface CertificateValues extends XMLStructure {

  /**
   * The value of the Id attribute of this xades:CertificateValues element.
   */
  String getId();

  /** iaik.x509.X509Certificates when unmarshalled */
  List getCertificates();
}
