package iaik.xml.crypto.xades;

import java.util.List;

import javax.xml.crypto.XMLStructure;

/**
 * The xades:RevocationValues property: encapsulated CRLs, OCSP responses and other values.
 */
public interface RevocationValues extends XMLStructure {

  /**
   * The value of the Id attribute of this xades:RevocationValues element.
   */
  String getId();

  /** iaik.x509.X509CRLs when unmarshalled */
  List getCRLs();

  /** iaik.x509.ocsp.OCSPResponses */
  List getOCSPResponses();

  /** XMLStructures, the content of the xades:OtherValue elements */
  List getOtherValues();
}
