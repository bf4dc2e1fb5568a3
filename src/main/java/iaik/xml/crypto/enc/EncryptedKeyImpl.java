package iaik.xml.crypto.enc;

import java.security.Key;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.enc.XMLDecryptContext;
import javax.xml.crypto.enc.XMLEncryptContext;
import javax.xml.crypto.enc.XMLEncryptionException;
import javax.xml.crypto.enc.keyinfo.EncryptedKey;

import org.w3c.dom.Node;

/**
 * The xenc:EncryptedKey element, carried in a KeyInfo: a key wrapped with the key its context
 * selects.
 */
public class EncryptedKeyImpl extends EncryptedTypeImpl implements EncryptedKey {

  /** The key to wrap; null once unmarshalled. */
  protected Key key_;

  /**
   * Builds an EncryptedKey for wrapping. It carries no plaintext, Type or EncryptionProperties,
   * and the key itself is required and kept in key_ for encrypt.
   */
  public EncryptedKeyImpl(Key key, EncryptionMethodImpl encryptionMethod, KeyInfo keyInfo,
      CipherReferenceImpl cipherReference) {
    // A null encryptionMethod is rejected by the base constructor, so it is reported before a null
    // key.
    super(null, encryptionMethod, keyInfo, null, null, cipherReference);
    if (key == null) throw new NullPointerException("Argument 'key' must not be null.");
    key_ = key;
  }

  /**
   * Reads an existing element. key_ stays null, so such an instance can only decrypt.
   * EncryptionMethod and CipherData must both be present, while KeyInfo may be absent.
   */
  public EncryptedKeyImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    unmarshal(context);
    if (encryptionMethod_ == null || cipherData_ == null) {
      throw new MarshalException("The content of element '" + node + "' is not complete.");
    }
  }

  public String getLocalName() {
    return "EncryptedKey";
  }

  /** Wraps the key into the CipherValue; the element is marshalled with the KeyInfo holding it. */
  public void encrypt(XMLEncryptContext context) throws XMLEncryptionException {
    if (key_ == null) {
      throw new XMLEncryptionException("Cannot encrypt an unmarshaled EncryptedKey.");
    }
    // The key-encryption key comes from the selector's ENCRYPT purpose, and the wrapped bytes
    // become the cipher text of the CipherData.
    cipherData_.setCipherText(encryptionMethod_.wrap(selectKey(context, true), key_));
  }

  /** The key unwrapped for the algorithm of the data it encrypts. */
  public Key decryptKey(XMLDecryptContext context, AlgorithmMethod algorithm)
      throws XMLEncryptionException {
    // The key-encryption key comes from the selector's DECRYPT purpose. The data algorithm URI is
    // mapped to a JCA key name, so an AES data URI unwraps to an "AES" key. A null algorithm
    // passes a null name on.
    Key kek = selectKey(context, false);
    byte[] wrapped = EncryptionMethodImpl.readAll(cipherData_.getCipherData(context));
    return encryptionMethod_.unwrap(kek, wrapped,
      EncryptionMethodImpl.keyAlgorithm(algorithm == null ? null : algorithm.getAlgorithm()));
  }
}
