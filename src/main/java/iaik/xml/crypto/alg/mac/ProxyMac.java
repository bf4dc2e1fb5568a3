package iaik.xml.crypto.alg.mac;

import iaik.xml.crypto.alg.ProxyDelegation;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.MacSpi;
import javax.xml.crypto.dsig.spec.HMACParameterSpec;

/**
 * Mac registered under an XML algorithm URI; hands every call on to the HMAC of the JCA name,
 * from the provider ProxyDelegation finds. An HMACParameterSpec truncates the result to its
 * HMACOutputLength (bits).
 */
public abstract class ProxyMac extends MacSpi {

  private final Mac mac_;

  // HMACOutputLength in bits, -1 for the full length.
  private int outputLength_ = -1;

  protected ProxyMac(String algorithm) throws NoSuchAlgorithmException {
    mac_ = Mac.getInstance(algorithm, ProxyDelegation.provider("Mac", algorithm, null));
  }

  /**
   * Bits are rounded up to bytes: 100 bits give (100 + 7) / 8 = 13.
   */
  protected int engineGetMacLength() {
    return (outputLength_ < 0) ? mac_.getMacLength() : (outputLength_ + 7) / 8;
  }

  protected void engineInit(Key key, AlgorithmParameterSpec params)
    throws InvalidKeyException, InvalidAlgorithmParameterException {
    // Cleared first, so an init without parameters drops a length set by an earlier init.
    outputLength_ = -1;
    if (params instanceof HMACParameterSpec) {
      int length = ((HMACParameterSpec) params).getOutputLength();
      // The length may be no longer than the full MAC. HmacSHA1 gives 20 bytes, so at most 160
      // bits.
      if (length > 8 * mac_.getMacLength()) {
        throw new InvalidAlgorithmParameterException("HMACOutputLength " + length
          + " exceeds the length of " + mac_.getAlgorithm());
      }
      outputLength_ = length;
    } else if (params != null) {
      throw new InvalidAlgorithmParameterException("HMACParameterSpec expected");
    }
    // The delegate gets only the key; truncation is applied here.
    mac_.init(key);
  }

  protected void engineUpdate(byte input) {
    mac_.update(input);
  }

  protected void engineUpdate(byte[] input, int offset, int len) {
    mac_.update(input, offset, len);
  }

  protected byte[] engineDoFinal() {
    byte[] mac = mac_.doFinal();
    if (outputLength_ < 0) {
      return mac;
    }
    // the leftmost outputLength_ bits
    mac = Arrays.copyOf(mac, (outputLength_ + 7) / 8);
    // Clears the bits past the length in the last byte. With 100 bits, 4 bits are kept and the
    // mask is 0xf0.
    if (outputLength_ % 8 != 0) {
      mac[mac.length - 1] &= (byte) (0xff << (8 - outputLength_ % 8));
    }
    return mac;
  }

  protected void engineReset() {
    mac_.reset();
  }

}
