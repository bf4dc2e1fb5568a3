package javax.xml.crypto.enc;

import javax.xml.crypto.XMLStructure;

/**
 * Stand-in for the JSR 106 xenc:CipherData (the JDK lacks javax.xml.crypto.enc).
 */
public interface CipherData extends XMLStructure {

  /** The cipher text; with a CipherReference the application stores it where that points. */
  byte[] getValue();
}
