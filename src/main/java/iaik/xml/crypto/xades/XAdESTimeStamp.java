package iaik.xml.crypto.xades;

import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;

/**
 * A XAdES time-stamp property: an RFC 3161 time-stamp token over data of the signature.
 */
public interface XAdESTimeStamp extends XMLStructure {

  String getId();

  /** The DER encoded time-stamp token, null if not set yet. */
  byte[] getEncapsulatedTimeStamp();

  /**
   * Set it to a token whose message imprint is the hash of getTimeStampedData for the same
   * signature.
   */
  void setEncapsulatedTimeStamp(byte[] timeStampToken);

  /** The octets of the signature whose hash the token's message imprint holds. */
  byte[] getTimeStampedData(XMLSignature signature, XMLCryptoContext context)
      throws XMLSignatureException;
}
