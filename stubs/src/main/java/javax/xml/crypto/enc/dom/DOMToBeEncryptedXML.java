package javax.xml.crypto.enc.dom;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.enc.ToBeEncrypted;

import org.w3c.dom.NodeList;

/**
 * Stand-in for the JSR 106 DOM nodes to be encrypted, an element (type #Element) or sibling
 * nodes (#Content), serialised as they are or with the canonicalization method (the JDK lacks
 * javax.xml.crypto.enc).
 */
public class DOMToBeEncryptedXML implements ToBeEncrypted {

  private final NodeList nodes;

  private final CanonicalizationMethod method;

  private final String type;

  public DOMToBeEncryptedXML(NodeList nodes, CanonicalizationMethod method, String type) {
    if (nodes == null) throw new NullPointerException("Argument 'nodes' must not be null");
    this.nodes = nodes;
    this.method = method;
    this.type = type;
  }

  public NodeList getNodeList() {
    return nodes;
  }

  public CanonicalizationMethod getCanonicalizationMethod() {
    return method;
  }

  public String getType() {
    return type;
  }
}
