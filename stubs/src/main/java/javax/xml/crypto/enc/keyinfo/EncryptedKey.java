package javax.xml.crypto.enc.keyinfo;

import java.security.Key;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.enc.EncryptedType;
import javax.xml.crypto.enc.XMLDecryptContext;
import javax.xml.crypto.enc.XMLEncryptionException;

/**
 * Stand-in for the JSR 106 xenc:EncryptedKey in a KeyInfo (the JDK lacks javax.xml.crypto.enc).
 */
public interface EncryptedKey extends EncryptedType {

  /** The key this EncryptedKey holds, decrypted for use with the given algorithm. */
  Key decryptKey(XMLDecryptContext context, AlgorithmMethod algorithm) throws XMLEncryptionException;
}
