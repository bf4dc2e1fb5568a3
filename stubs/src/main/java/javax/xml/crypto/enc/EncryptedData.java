package javax.xml.crypto.enc;

/**
 * Stand-in for the JSR 106 xenc:EncryptedData (the JDK lacks javax.xml.crypto.enc).
 */
public interface EncryptedData extends EncryptedType {

  /** Decrypts and puts the plaintext in place of the EncryptedData element. */
  void decryptAndReplace(XMLDecryptContext context) throws XMLEncryptionException;
}
