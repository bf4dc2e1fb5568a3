/*
 * Holds the public key of a ds:KeyValue element, written as RSAKeyValue, DSAKeyValue or
 * dsig11:ECKeyValue with a named curve. A key given by the caller is checked for its type only. An
 * unmarshalled element keeps just its first child element. The key is built from that child only
 * when getPublicKey is first called, and is then cached in publicKey_. Parsing errors therefore
 * show up as KeyException from getPublicKey, not as MarshalException while unmarshalling.
 * Marshalling appends the key value element and fills its children through setBytes.
 */
package iaik.xml.crypto.dsig.keyinfo;

import iaik.xml.crypto.dom.XmldsigDOMStructure;
import iaik.xml.crypto.utils.DOMUtils;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.keyinfo.KeyValue;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The ds:KeyValue element with an RSA, DSA or EC (dsig11:ECKeyValue, named curve) public key.
 */
public class KeyValueImpl extends XmldsigDOMStructure implements KeyValue {

  public static final String XMLDSIG11_NS = "http://www.w3.org/2009/xmldsig11#";

  protected PublicKey publicKey_;

  /** The unmarshalled key value element; read when the key is first asked for. */
  private Element value_;

  public KeyValueImpl(PublicKey key) throws KeyException {
    if (key == null) throw new NullPointerException("Argument 'key' must not be null.");
    // Only these three key interfaces have a marshalling branch, so other keys are refused here,
    // when the object is built.
    if (!(key instanceof RSAPublicKey || key instanceof DSAPublicKey || key instanceof ECPublicKey)) {
      throw new KeyException("Unsupported key type " + key.getAlgorithm() + ".");
    }
    publicKey_ = key;
  }

  public KeyValueImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    unmarshal(context);
    // Stops at the first element child, and later siblings are ignored. With no element child,
    // value_ stays null and getPublicKey reports an unsupported null type.
    for (Node n = node.getFirstChild(); n != null && value_ == null; n = n.getNextSibling()) {
      if (n.getNodeType() == Node.ELEMENT_NODE) value_ = (Element) n;
    }
  }

  public String getLocalName() {
    return "KeyValue";
  }

  public PublicKey getPublicKey() throws KeyException {
    if (publicKey_ == null) {
      String type = value_ == null ? null : value_.getLocalName();
      try {
        if ("RSAKeyValue".equals(type)) {
          publicKey_ = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
            integer("Modulus"), integer("Exponent")));
        } else if ("DSAKeyValue".equals(type)) {
          publicKey_ = KeyFactory.getInstance("DSA").generatePublic(new DSAPublicKeySpec(
            integer("Y"), integer("P"), integer("Q"), integer("G")));
        } else if ("ECKeyValue".equals(type) && XMLDSIG11_NS.equals(value_.getNamespaceURI())) {
          // The curve URI must have the form urn:oid: followed by a dotted OID. substring(8) drops
          // that eight-character prefix, so urn:oid:1.2.3 gives 1.2.3.
          String curve = element("NamedCurve").getAttributeNS(null, "URI");
          if (!curve.startsWith("urn:oid:")) throw new KeyException("Unsupported curve " + curve + ".");
          // Rebuilds an X.509 SubjectPublicKeyInfo from id-ecPublicKey with the curve OID as its
          // parameter and the PublicKey bytes as the key bits. The EC KeyFactory can then decode
          // it through its standard encoding.
          byte[] spki = new SubjectPublicKeyInfo(new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey,
            new ASN1ObjectIdentifier(curve.substring(8))), getBytesFromElement(element("PublicKey"))).getEncoded();
          publicKey_ = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(spki));
        } else {
          throw new KeyException("Unsupported key value " + type + ".");
        }
      } catch (GeneralSecurityException | MarshalException | IOException | IllegalArgumentException e) {
        // KeyExceptions raised above, such as the one for a curve outside urn:oid:, pass through
        // unchanged. Other failures are wrapped with the key value type.
        if (e instanceof KeyException) throw (KeyException) e;
        throw new KeyException("Cannot read the " + type + ". " + e.getMessage(), e);
      }
    }
    return publicKey_;
  }

  /** The child of the key value element with that name, in its namespace. */
  private Element element(String localName) throws MarshalException {
    // Takes the first descendant with that local name in the key value's own namespace. The search
    // covers the whole subtree, not only direct children.
    Element e = (Element) value_.getElementsByTagNameNS(value_.getNamespaceURI(), localName).item(0);
    if (e == null) throw new MarshalException(value_.getLocalName() + " lacks its " + localName + ".");
    return e;
  }

  private BigInteger integer(String localName) throws MarshalException {
    // Signum 1 reads the bytes as an unsigned big-endian magnitude, so a first byte of 0x80 or
    // more does not make the value negative.
    return new BigInteger(1, getBytesFromElement(element(localName)));
  }

  /** The key value is written with the new element. */
  protected void marshalAttributes(DOMCryptoContext context, Element elem) throws MarshalException {
    super.marshalAttributes(context, elem);
    if (publicKey_ instanceof RSAPublicKey) {
      RSAPublicKey key = (RSAPublicKey) publicKey_;
      Element value = appendChild(elem, "RSAKeyValue");
      addInteger(value, "Modulus", key.getModulus(), context);
      addInteger(value, "Exponent", key.getPublicExponent(), context);
    } else if (publicKey_ instanceof DSAPublicKey) {
      DSAParams params = ((DSAPublicKey) publicKey_).getParams();
      Element value = appendChild(elem, "DSAKeyValue");
      // DSA children are written in the order P, Q, G, Y. getPublicKey looks each one up by name,
      // so their order does not matter when reading.
      addInteger(value, "P", params.getP(), context);
      addInteger(value, "Q", params.getQ(), context);
      addInteger(value, "G", params.getG(), context);
      addInteger(value, "Y", ((DSAPublicKey) publicKey_).getY(), context);
    } else {
      SubjectPublicKeyInfo spki = SubjectPublicKeyInfo.getInstance(publicKey_.getEncoded());
      ASN1ObjectIdentifier curve;
      try {
        // An EC key with explicit curve parameters has no OID here, so getInstance throws
        // IllegalArgumentException and the key is refused.
        curve = ASN1ObjectIdentifier.getInstance(spki.getAlgorithm().getParameters());
      } catch (IllegalArgumentException e) {
        throw new MarshalException("Only EC keys on a named curve are supported.", e);
      }
      // The context may map the dsig11 namespace to its own prefix. dsig11 is used when it does
      // not.
      String prefix = context.getNamespacePrefix(XMLDSIG11_NS, "dsig11");
      Element value = append(elem, prefix, "ECKeyValue");
      // The prefix is declared on ECKeyValue itself, so its children resolve wherever the KeyValue
      // is placed.
      DOMUtils.addNSDeclAttribute(value, XMLDSIG11_NS, prefix);
      append(value, prefix, "NamedCurve").setAttributeNS(null, "URI", "urn:oid:" + curve.getId());
      // The bit string's bytes are the EC public key data exactly as stored in the
      // SubjectPublicKeyInfo, which getPublicKey wraps again when reading.
      setBytes(append(value, prefix, "PublicKey"), spki.getPublicKeyData().getBytes(), context);
    }
  }

  private static void addInteger(Element parent, String localName, BigInteger value,
      DOMCryptoContext context) throws MarshalException {
    // The value is written through DOMUtils.bigInteger2byteArray, and integer() reads it back as
    // an unsigned magnitude.
    setBytes(appendChild(parent, localName), DOMUtils.bigInteger2byteArray(value), context);
  }

  private static Element append(Element parent, String prefix, String localName) {
    // Elements made here are in the dsig11 namespace. getQualifiedName joins the prefix and the
    // local name into the tag.
    return (Element) parent.appendChild(parent.getOwnerDocument().createElementNS(XMLDSIG11_NS,
      getQualifiedName(prefix, localName)));
  }
}
