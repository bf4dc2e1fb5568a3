/*
 * Holds a key selector and the encrypted-data node for DOM decryption, rejecting nulls.
 */
package javax.xml.crypto.enc.dom;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.enc.XMLDecryptContext;

import org.w3c.dom.Node;

/**
 * Stand-in for the JSR 106 DOM decryption context; built on the JDK's DOMCryptoContext.
 */
public class DOMDecryptContext extends DOMCryptoContext implements XMLDecryptContext {

  private final Node encryptedData;

  public DOMDecryptContext(KeySelector keySelector, Node encryptedData) {
    if (keySelector == null || encryptedData == null) throw new NullPointerException("keySelector and encryptedData must not be null");
    setKeySelector(keySelector);
    this.encryptedData = encryptedData;
  }

  public Node getEncryptedData() {
    return encryptedData;
  }
}
