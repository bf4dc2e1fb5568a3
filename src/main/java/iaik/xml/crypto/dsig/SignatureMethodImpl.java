/*
 * Models ds:SignatureMethod. engine chooses a Mac when a delegation provider registers the URI as
 * a Mac, and a Signature otherwise. sign and verify branch on that choice. For DSA and EC keys,
 * values are converted between the engine's DER sequence and the raw r‖s form of fixed width
 * derived from the key's group order.
 */
package iaik.xml.crypto.dsig;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.XSecProvider.Purpose.SignaturePurpose;
import iaik.xml.crypto.utils.DOMUtils;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.DSAKey;
import java.security.interfaces.ECKey;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.spec.HMACParameterSpec;
import javax.xml.crypto.dsig.spec.SignatureMethodParameterSpec;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.util.BigIntegers;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The ds:SignatureMethod element. Signs and verifies through the provider's Signature or Mac
 * service of the algorithm URI (or its delegation); HMACs take their HMACOutputLength.
 * DSA and ECDSA values are the concatenated r and s, as XML Signature writes them.
 */
public class SignatureMethodImpl extends AlgorithmMethodImpl implements SignatureMethod {

  public SignatureMethodImpl(String algorithm, SignatureMethodParameterSpec params)
      throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
    super(algorithm, params);
    // The engine is resolved eagerly, so an unknown URI fails here. Parameters are allowed only as
    // an HMACParameterSpec for a Mac engine.
    Object engine = engine(null);
    if (params != null && !(params instanceof HMACParameterSpec && engine instanceof Mac)) {
      throw new InvalidAlgorithmParameterException("Parameters " + params.getClass().getName()
        + " not supported by " + algorithm + ".");
    }
  }

  public SignatureMethodImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(context, node);
    // An HMACOutputLength child becomes the parameter spec; its text is trimmed and parsed, and
    // non-numeric text gives MarshalException.
    Element length = child((Element) node, "HMACOutputLength");
    if (length != null) {
      try {
        params_ = new HMACParameterSpec(Integer.parseInt(DOMUtils.getAllTextFromChildren(length).trim()));
      } catch (NumberFormatException e) {
        throw new MarshalException("Invalid HMACOutputLength.", e);
      }
    }
  }

  public String getLocalName() {
    return "SignatureMethod";
  }

  protected Element marshalElement(DOMCryptoContext context, Node parent, Node nextSibling)
      throws MarshalException {
    Element el = super.marshalElement(context, parent, nextSibling);
    // The output length is appended as a child of the element super created.
    if (params_ instanceof HMACParameterSpec) {
      appendChild(el, "HMACOutputLength").setTextContent(
        String.valueOf(((HMACParameterSpec) params_).getOutputLength()));
    }
    return el;
  }

  /** A Mac if the provider registers the URI as Mac, else a Signature. */
  private Object engine(XSecProvider.Purpose purpose) throws NoSuchAlgorithmException {
    // The Mac lookup runs first and ignores the purpose, so a URI registered as a Mac always gets
    // a Mac.
    Provider macProvider = XSecProvider.getDelegationProvider("Mac." + algorithm_, null);
    if (macProvider != null) {
      return Mac.getInstance(algorithm_, macProvider);
    }
    // The purpose chooses the delegation provider for Signature; without one, the default lookup
    // by URI applies.
    Provider p = XSecProvider.getDelegationProvider("Signature." + algorithm_, purpose);
    return p == null ? Signature.getInstance(algorithm_) : Signature.getInstance(algorithm_, p);
  }

  /** The signature (or MAC) value of the data. */
  public byte[] sign(Key key, byte[] data) throws XMLSignatureException {
    try {
      Object engine = engine(SignaturePurpose.SIGN);
      if (engine instanceof Mac) {
        return mac((Mac) engine, key, data);
      }
      Signature s = (Signature) engine;
      // A key of the wrong type fails this cast; the ClassCastException is wrapped below.
      s.initSign((PrivateKey) key);
      s.update(data);
      int n = rawLength(key);
      // For DSA and EC keys the DER output is rewritten as raw r‖s; other keys return the engine
      // output unchanged.
      return n > 0 ? raw(s.sign(), n) : s.sign();
    } catch (GeneralSecurityException | ClassCastException e) {
      throw new XMLSignatureException("Signing with " + algorithm_ + " failed. " + e.getMessage(), e);
    }
  }

  /** Whether the value is the signature (or MAC) of the data. */
  public boolean verify(Key key, byte[] data, byte[] value) throws XMLSignatureException {
    try {
      Object engine = engine(SignaturePurpose.VERIFY);
      if (engine instanceof Mac) {
        // The MAC is recomputed and compared with the given value.
        return MessageDigest.isEqual(mac((Mac) engine, key, data), value);
      }
      Signature s = (Signature) engine;
      s.initVerify((PublicKey) key);
      s.update(data);
      // For DSA and EC keys the raw r‖s value is rebuilt as DER before the engine checks it.
      return s.verify(rawLength(key) > 0 ? der(value) : value);
    } catch (GeneralSecurityException | ClassCastException | IOException e) {
      throw new XMLSignatureException("Verifying with " + algorithm_ + " failed. " + e.getMessage(), e);
    }
  }

  private byte[] mac(Mac mac, Key key, byte[] data) throws GeneralSecurityException {
    // params_ is null or an HMACParameterSpec, as the constructors enforce.
    mac.init(key, params_);
    return mac.doFinal(data);
  }

  /** Octets of r and of s for DSA and ECDSA keys (the length of the group order), else 0. */
  private static int rawLength(Key key) {
    // Width from the EC order or DSA q; other keys give 0. Example: a 256-bit order gives
    // (256+7)/8 = 32 octets each, a 64-octet value; a 160-bit q gives 20, a 40-octet value.
    BigInteger order = key instanceof ECKey ? ((ECKey) key).getParams().getOrder()
      : key instanceof DSAKey ? ((DSAKey) key).getParams().getQ() : null;
    return order == null ? 0 : (order.bitLength() + 7) / 8;
  }

  private static byte[] raw(byte[] der, int n) {
    ASN1Sequence seq = ASN1Sequence.getInstance(der);
    // asUnsignedByteArray left-pads to n octets, so an r of 31 octets gets one leading zero when n
    // is 32.
    byte[] r = BigIntegers.asUnsignedByteArray(n, ASN1Integer.getInstance(seq.getObjectAt(0)).getValue());
    byte[] s = BigIntegers.asUnsignedByteArray(n, ASN1Integer.getInstance(seq.getObjectAt(1)).getValue());
    // copyOf places r in the first half, with the second half zeroed; s then fills the second
    // half.
    byte[] out = Arrays.copyOf(r, 2 * n);
    System.arraycopy(s, 0, out, n, n);
    return out;
  }

  private static byte[] der(byte[] raw) throws IOException {
    // The value splits at half its length; with an odd length the second half is one octet longer.
    // Both halves are read as positive integers.
    int n = raw.length / 2;
    return new DERSequence(new ASN1Integer[] {
      new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(raw, 0, n))),
      new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(raw, n, raw.length))) }).getEncoded();
  }
}
