/*
 * Wraps an encryption algorithm URI, plus OAEP parameters for RSA-OAEP only, and runs the matching
 * JCA Cipher. cipher() URL-encodes the URI as the Cipher name and uses a delegation provider if
 * one is registered for it, else the default lookup. The public constructor calls it once so an
 * unknown algorithm fails at creation. encrypt writes the cipher's generated IV before the cipher
 * text, and decrypt reads one block back as the IV. wrap and unwrap pass the OAEP parameters. The
 * DOM constructor rebuilds them from OAEPparams, which marshalElement writes back.
 */
package iaik.xml.crypto.enc;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.dom.XencDOMStructure;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.enc.EncryptionMethod;
import javax.xml.crypto.enc.XMLEncryptionException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The xenc:EncryptionMethod element. Encrypts with the provider's Cipher of the algorithm URI
 * (registered URL-encoded): block cipher text starts with its random IV; RSA-OAEP takes its
 * OAEPparams (digest and mask SHA-1).
 */
public class EncryptionMethodImpl extends XencDOMStructure implements EncryptionMethod {

  /**
   * The only algorithm URI for which the public constructor accepts parameters.
   */
  static final String RSA_OAEP = XMLENC_NS + "rsa-oaep-mgf1p";

  protected String algorithm_;

  /** The OAEP parameters, or null. */
  protected OAEPParameterSpec params_;

  public EncryptionMethodImpl(String algorithm, AlgorithmParameterSpec params)
      throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
    if (algorithm == null) throw new NullPointerException("Argument 'algorithm' must not be null.");
    algorithm_ = algorithm;
    // Parameters pass only if all three hold: the algorithm is RSA_OAEP, they are an
    // OAEPParameterSpec, and the digest is "SHA-1"; null parameters pass for any algorithm.
    if (params != null && !(RSA_OAEP.equals(algorithm) && params instanceof OAEPParameterSpec
        && "SHA-1".equals(((OAEPParameterSpec) params).getDigestAlgorithm()))) {
      throw new InvalidAlgorithmParameterException("Parameters " + params.getClass().getName()
        + " not supported by " + algorithm + ".");
    }
    // The cast cannot fail here because the check above admitted only null or an
    // OAEPParameterSpec.
    params_ = (OAEPParameterSpec) params;
    try {
      // A trial lookup whose Cipher is thrown away; it turns an unsupported URI into
      // NoSuchAlgorithmException right away.
      cipher();
    } catch (GeneralSecurityException e) {
      throw new NoSuchAlgorithmException(algorithm + " is not supported. " + e.getMessage(), e);
    }
  }

  public EncryptionMethodImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    unmarshal(context);
    algorithm_ = ((Element) node).getAttributeNS(null, "Algorithm");
    Element oaep = child((Element) node, XMLENC_NS, "OAEPparams");
    if (oaep != null) {
      // Digest and mask are fixed to SHA-1 and MGF1 with SHA-1; only the PSource bytes come from
      // the document.
      params_ = new OAEPParameterSpec("SHA-1", "MGF1", MGF1ParameterSpec.SHA1,
        new PSource.PSpecified(getBytesFromElement(oaep)));
    }
  }

  public String getLocalName() {
    return "EncryptionMethod";
  }

  public String getAlgorithm() {
    return algorithm_;
  }

  public AlgorithmParameterSpec getParameterSpec() {
    return params_;
  }

  protected Element marshalElement(DOMCryptoContext context, Node parent, Node nextSibling)
      throws MarshalException {
    Element el = super.marshalElement(context, parent, nextSibling);
    el.setAttributeNS(null, "Algorithm", algorithm_);
    if (params_ != null) {
      // Writes the PSource bytes as the content of an OAEPparams child under the new element.
      setBytes(appendChild(el, XMLENC_NS, "OAEPparams"),
        ((PSource.PSpecified) params_.getPSource()).getValue(), context);
    }
    return el;
  }

  private Cipher cipher() throws GeneralSecurityException {
    // The URI is URL-encoded into a Cipher name, so ':' becomes %3A, '/' becomes %2F and '#'
    // becomes %23.
    String name = URLEncoder.encode(algorithm_, StandardCharsets.UTF_8);
    Provider p = XSecProvider.getDelegationProvider("Cipher." + name, null);
    return p == null ? Cipher.getInstance(name) : Cipher.getInstance(name, p);
  }

  /** The cipher text of the plaintext: IV first, if the cipher takes one. */
  protected byte[] encrypt(Key key, byte[] plain) throws XMLEncryptionException {
    try {
      Cipher c = cipher();
      c.init(Cipher.ENCRYPT_MODE, key);
      // Ciphers without an IV return null, which becomes an empty prefix so the output is plain
      // cipher text.
      byte[] iv = c.getIV() == null ? new byte[0] : c.getIV();
      // The buffer starts with the IV. For example, a 16-byte IV and a getOutputSize of 32 give a
      // 48-byte buffer.
      byte[] out = Arrays.copyOf(iv, iv.length + c.getOutputSize(plain.length));
      // doFinal writes after the IV and returns the real length, and the copy trims to that
      // length. With the numbers above, 16 + 32 = 48 bytes.
      return Arrays.copyOf(out, iv.length + c.doFinal(plain, 0, plain.length, out, iv.length));
    } catch (GeneralSecurityException e) {
      throw new XMLEncryptionException("Encryption with " + algorithm_ + " failed. " + e.getMessage(), e);
    }
  }

  public InputStream encrypt(Key key, InputStream plain) throws XMLEncryptionException {
    // The whole stream is read into memory before encrypting.
    return new ByteArrayInputStream(encrypt(key, readAll(plain)));
  }

  /** A stream whose bytes are encrypted into the sink when it is closed. */
  public OutputStream encrypt(final Key key, final OutputStream sink) {
    // Bytes are only buffered until close; then all are encrypted in one call and written to the
    // sink, which is neither flushed nor closed here.
    return new ByteArrayOutputStream() {
      public void close() throws IOException {
        try {
          sink.write(encrypt(key, toByteArray()));
        } catch (XMLEncryptionException e) {
          throw new IOException(e.getMessage(), e);
        }
      }
    };
  }

  /** The plaintext of the cipher text, whose first block is the IV if the cipher takes one. */
  public InputStream decrypt(Key key, InputStream cipherText) throws XMLEncryptionException {
    byte[] in = readAll(cipherText);
    try {
      Cipher c = cipher();
      // The block size serves as the IV length. A cipher reporting 0 is initialised without an IV
      // and decrypts from offset 0.
      int iv = c.getBlockSize();
      if (iv > 0) {
        // For example, 48 input bytes and a block size of 16 take bytes 0 to 15 as the IV.
        c.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(in, 0, Math.min(iv, in.length)));
      } else {
        c.init(Cipher.DECRYPT_MODE, key);
      }
      // Continuing the example, bytes 16 to 47 (32 bytes) are decrypted.
      return new ByteArrayInputStream(c.doFinal(in, iv, in.length - iv));
    } catch (GeneralSecurityException | IllegalArgumentException e) {
      throw new XMLEncryptionException("Decryption with " + algorithm_ + " failed. " + e.getMessage(), e);
    }
  }

  /** The key encrypted (wrapped) with the key-encryption key. */
  public byte[] wrap(Key kek, Key key) throws XMLEncryptionException {
    try {
      Cipher c = cipher();
      // params_ is null for every algorithm but RSA-OAEP, and init then takes no parameters.
      c.init(Cipher.WRAP_MODE, kek, params_);
      return c.wrap(key);
    } catch (GeneralSecurityException e) {
      throw new XMLEncryptionException("Wrapping with " + algorithm_ + " failed. " + e.getMessage(), e);
    }
  }

  /** The secret key of the algorithm (a JCA name) unwrapped with the key-encryption key. */
  public Key unwrap(Key kek, byte[] wrapped, String keyAlgorithm) throws XMLEncryptionException {
    try {
      Cipher c = cipher();
      c.init(Cipher.UNWRAP_MODE, kek, params_);
      // The unwrapped key is always requested as a secret key of the given JCA algorithm.
      return c.unwrap(wrapped, keyAlgorithm, Cipher.SECRET_KEY);
    } catch (GeneralSecurityException e) {
      throw new XMLEncryptionException("Unwrapping with " + algorithm_ + " failed. " + e.getMessage(), e);
    }
  }

  /** The JCA key algorithm of a data encryption URI. */
  static String keyAlgorithm(String uri) {
    // Matching is a case-insensitive substring test in the order aes, tripledes, camellia,
    // arcfour; for example "...#aes256-cbc" gives "AES". No match returns the URI itself, and
    // valueOf keeps a null URI from throwing.
    String u = String.valueOf(uri).toLowerCase();
    return u.contains("aes") ? "AES" : u.contains("tripledes") ? "DESede"
      : u.contains("camellia") ? "Camellia" : u.contains("arcfour") ? "ARCFOUR" : uri;
  }

  static byte[] readAll(InputStream in) throws XMLEncryptionException {
    try {
      // Reads to the end of the stream but does not close it.
      return in.readAllBytes();
    } catch (IOException e) {
      throw new XMLEncryptionException("Cannot read the data. " + e.getMessage(), e);
    }
  }
}
