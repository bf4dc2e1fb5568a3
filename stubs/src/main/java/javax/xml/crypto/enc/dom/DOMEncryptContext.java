package javax.xml.crypto.enc.dom;

import java.security.Key;

import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.enc.XMLEncryptContext;

import org.w3c.dom.Node;

/**
 * Stand-in for the JSR 106 DOM encryption context; built on the JDK's DOMCryptoContext.
 */
public class DOMEncryptContext extends DOMCryptoContext implements XMLEncryptContext {

  private final Node parent;

  private Node nextSibling;

  public DOMEncryptContext(Key key, Node parent) {
    if (key == null || parent == null) throw new NullPointerException("key and parent must not be null");
    setKeySelector(javax.xml.crypto.KeySelector.singletonKeySelector(key));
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
