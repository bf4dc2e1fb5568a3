package javax.xml.crypto.enc.dom;

import java.security.Key;

import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.enc.XMLEncryptContext;

import org.w3c.dom.Node;

/**
 * Stand-in for the JSR 106 DOM encryption context; built on the JDK's DOMCryptoContext. Without a
 * parent, the encrypted nodes are replaced in place.
 */
public class DOMEncryptContext extends DOMCryptoContext implements XMLEncryptContext {

  private Node parent;

  private Node nextSibling;

  public DOMEncryptContext(Key key) {
    if (key == null) throw new NullPointerException("key must not be null");
    setKeySelector(javax.xml.crypto.KeySelector.singletonKeySelector(key));
  }

  public DOMEncryptContext(Key key, Node parent) {
    this(key);
    if (parent == null) throw new NullPointerException("parent must not be null");
    this.parent = parent;
  }

  public Node getParent() {
    return parent;
  }

  public Node getNextSibling() {
    return nextSibling;
  }

  public void setNextSibling(Node nextSibling) {
    this.nextSibling = nextSibling;
  }
}
