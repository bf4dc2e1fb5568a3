/*
 * Forwards a cipher's engine calls to a javax.crypto.Cipher for one fixed transformation. A
 * delegate is created at construction with no purpose, so construction fails when no provider
 * offers the transformation. When late instantiation is on, each init may replace the delegate
 * with one chosen for the operation mode. Every call after init goes to whichever delegate the
 * latest init left in place, and size or parameter queries before init are answered by the
 * construction-time delegate.
 */
package iaik.xml.crypto.alg.cipher;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.alg.ProxyDelegation;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

/**
 * Cipher registered under an XML algorithm URI; hands every call on to the cipher of a fixed JCA
 * transformation, from the provider ProxyDelegation finds for its algorithm. With late algorithm
 * instantiation (the default) the delegate is chosen again at init, for the purpose ENCRYPT (also
 * for wrap) or DECRYPT (also for unwrap).
 */
public abstract class ProxyCipher extends CipherSpi {

  /**
   * Holds the full transformation; its first part is the algorithm name used for the provider
   * lookup.
   */
  private final String transformation_;

  /**
   * Not final, because it is replaced on each init under late instantiation; as with any Cipher,
   * data calls must follow init.
   */
  private Cipher cipher_;

  protected ProxyCipher(String transformation) throws GeneralSecurityException {
    transformation_ = transformation;
    cipher_ = delegate(null);
  }

  private Cipher delegate(XSecProvider.Purpose purpose) throws GeneralSecurityException {
    // For example, "AES/CBC/ISO10126Padding" gives the algorithm "AES", while "AESWrap" has no
    // slash and is used whole.
    String algorithm = transformation_.split("/")[0];
    return Cipher.getInstance(transformation_,
      ProxyDelegation.provider("Cipher", algorithm, purpose));
  }

  private Cipher init(int opmode) throws InvalidKeyException {
    if (XSecProvider.lateAlgorithmInstantiation()) {
      try {
        // Encrypt and wrap modes look up the ENCRYPT purpose; every other mode, decrypt and unwrap
        // included, looks up DECRYPT.
        cipher_ = delegate((opmode == Cipher.ENCRYPT_MODE || opmode == Cipher.WRAP_MODE)
          ? XSecProvider.Purpose.CipherPurpose.ENCRYPT
          : XSecProvider.Purpose.CipherPurpose.DECRYPT);
      } catch (GeneralSecurityException e) {
        // A lookup failure is reported as InvalidKeyException, the one checked exception all three
        // init methods declare, with the original as cause.
        throw new InvalidKeyException(e.getMessage(), e);
      }
    }
    // Without late instantiation, the construction-time delegate is reused for every mode.
    return cipher_;
  }

  protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
    // Mode and padding belong to the fixed transformation, so any attempt to set them fails.
    throw new NoSuchAlgorithmException("Fixed transformation " + transformation_);
  }

  protected void engineSetPadding(String padding) throws NoSuchPaddingException {
    throw new NoSuchPaddingException("Fixed transformation " + transformation_);
  }

  protected int engineGetBlockSize() {
    return cipher_.getBlockSize();
  }

  protected int engineGetOutputSize(int inputLen) {
    return cipher_.getOutputSize(inputLen);
  }

  protected byte[] engineGetIV() {
    return cipher_.getIV();
  }

  protected AlgorithmParameters engineGetParameters() {
    return cipher_.getParameters();
  }

  protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
    // The delegate is chosen before its own init, so the key, parameters and random all go to the
    // new delegate.
    init(opmode).init(opmode, key, random);
  }

  protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params,
    SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
    init(opmode).init(opmode, key, params, random);
  }

  protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException {
    init(opmode).init(opmode, key, params, random);
  }

  protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
    return cipher_.update(input, inputOffset, inputLen);
  }

  protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output,
    int outputOffset) throws ShortBufferException {
    return cipher_.update(input, inputOffset, inputLen, output, outputOffset);
  }

  protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
    throws IllegalBlockSizeException, BadPaddingException {
    return cipher_.doFinal(input, inputOffset, inputLen);
  }

  protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output,
    int outputOffset) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
    return cipher_.doFinal(input, inputOffset, inputLen, output, outputOffset);
  }

  protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
    // Wrap and unwrap use the delegate as last initialized, and Cipher allows them only in the
    // matching wrap or unwrap mode.
    return cipher_.wrap(key);
  }

  protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
    throws InvalidKeyException, NoSuchAlgorithmException {
    return cipher_.unwrap(wrappedKey, wrappedKeyAlgorithm, wrappedKeyType);
  }

}
