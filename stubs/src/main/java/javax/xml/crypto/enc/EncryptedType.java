package javax.xml.crypto.enc;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLStructure;

/**
 * Stand-in for the JSR 106 xenc:EncryptedType, the base of EncryptedData and EncryptedKey (the
 * JDK lacks javax.xml.crypto.enc).
 */
public interface EncryptedType extends XMLStructure {

  CipherData getCipherData();

  /** Encrypts with the key the context's key selector gives. */
  void encrypt(XMLEncryptContext context) throws XMLEncryptionException, MarshalException;
}
