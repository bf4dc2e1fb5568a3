package iaik.xml.crypto.xades;

import javax.xml.crypto.dsig.XMLSignature;

/**
 * An XML signature with XAdES properties in one of its ds:Object elements.
 */
public interface XAdESSignature extends XMLSignature {

  /** The xades:QualifyingProperties of the signature, or null. */
  QualifyingProperties getQualifyingProperties();
}
