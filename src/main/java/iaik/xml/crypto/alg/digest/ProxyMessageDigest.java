package iaik.xml.crypto.alg.digest;

import iaik.xml.crypto.alg.ProxyDelegation;

import java.security.MessageDigest;
import java.security.MessageDigestSpi;
import java.security.NoSuchAlgorithmException;

/**
 * MessageDigest registered under an XML algorithm URI; hands every call on to the digest of the
 * JCA name, from the provider ProxyDelegation finds.
 */
public abstract class ProxyMessageDigest extends MessageDigestSpi {

  private final MessageDigest digest_;

  protected ProxyMessageDigest(String algorithm) throws NoSuchAlgorithmException {
    // Fixed at construction with no purpose, so one provider serves every call of this instance.
    digest_ = MessageDigest.getInstance(algorithm,
      ProxyDelegation.provider("MessageDigest", algorithm, null));
  }

  protected int engineGetDigestLength() {
    return digest_.getDigestLength();
  }

  protected void engineUpdate(byte input) {
    digest_.update(input);
  }

  protected void engineUpdate(byte[] input, int offset, int len) {
    digest_.update(input, offset, len);
  }

  /**
   * MessageDigest.digest also resets the delegate, as engineDigest requires.
   */
  protected byte[] engineDigest() {
    return digest_.digest();
  }

  protected void engineReset() {
    digest_.reset();
  }

}
