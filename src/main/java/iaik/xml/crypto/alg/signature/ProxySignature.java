/*
 * Adapts one JCA signature algorithm, fixed by a subclass through the constructor, to SignatureSpi
 * by forwarding to a Signature delegate. The constructor builds a first delegate with no purpose,
 * so parameter calls made before init have a target. The init methods may replace that delegate
 * with one chosen for signing or verifying and re-apply the stored parameters. Update, sign and
 * verify then go to whichever delegate init left in place.
 */
package iaik.xml.crypto.alg.signature;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.alg.ProxyDelegation;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Signature registered under an XML algorithm URI; hands every call on to the signature of the
 * JCA name, from the provider ProxyDelegation finds. With late algorithm instantiation (the
 * default) the delegate is chosen again at init, for the purpose SIGN or VERIFY.
 */
public abstract class ProxySignature extends SignatureSpi {

  /**
   * The JCA name under which delegate requests a new Signature each time it runs.
   */
  private final String algorithm_;

  // Parameters the delegate gets (a default from the subclass, or the caller's).
  private AlgorithmParameterSpec params_;

  /**
   * Current delegate; replaced on each init when late instantiation is on, so anything set on it
   * before init is lost unless it is also kept in params_.
   */
  private Signature signature_;

  protected ProxySignature(String algorithm, AlgorithmParameterSpec params)
    throws GeneralSecurityException {
    algorithm_ = algorithm;
    params_ = params;
    // Built eagerly with a null purpose, so an unknown name or refused default parameters fail at
    // construction rather than at init.
    signature_ = delegate(null);
  }

  protected ProxySignature(String algorithm) throws GeneralSecurityException {
    this(algorithm, null);
  }

  /**
   * Asks ProxyDelegation for a provider for the name and purpose, instantiates the signature there
   * and applies params_ if set.
   */
  private Signature delegate(XSecProvider.Purpose purpose) throws GeneralSecurityException {
    Signature signature = Signature.getInstance(algorithm_,
      ProxyDelegation.provider("Signature", algorithm_, purpose));
    if (params_ != null) {
      signature.setParameter(params_);
    }
    return signature;
  }

  /**
   * Returns a fresh delegate for the purpose when late instantiation is on, else the existing one;
   * lookup failures become InvalidKeyException, the only checked exception the init methods may
   * throw, with the cause kept.
   */
  private Signature init(XSecProvider.Purpose purpose) throws InvalidKeyException {
    if (XSecProvider.lateAlgorithmInstantiation()) {
      try {
        signature_ = delegate(purpose);
      } catch (GeneralSecurityException e) {
        throw new InvalidKeyException(e.getMessage(), e);
      }
    }
    return signature_;
  }

  protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
    init(XSecProvider.Purpose.SignaturePurpose.VERIFY).initVerify(publicKey);
  }

  protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
    init(XSecProvider.Purpose.SignaturePurpose.SIGN).initSign(privateKey);
  }

  protected void engineInitSign(PrivateKey privateKey, SecureRandom random)
    throws InvalidKeyException {
    init(XSecProvider.Purpose.SignaturePurpose.SIGN).initSign(privateKey, random);
  }

  protected void engineUpdate(byte b) throws SignatureException {
    signature_.update(b);
  }

  protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
    signature_.update(b, off, len);
  }

  protected byte[] engineSign() throws SignatureException {
    return signature_.sign();
  }

  protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
    return signature_.verify(sigBytes);
  }

  /**
   * The delegate is set first, so a spec it rejects throws before being stored; once stored it is
   * re-applied to every delegate a later init builds.
   */
  protected void engineSetParameter(AlgorithmParameterSpec params)
    throws InvalidAlgorithmParameterException {
    signature_.setParameter(params);
    params_ = params;
  }

  /**
   * Reads from the current delegate, so after a late init it reports the rebuilt one.
   */
  protected AlgorithmParameters engineGetParameters() {
    return signature_.getParameters();
  }

  /** @deprecated */
  protected void engineSetParameter(String param, Object value) {
    // String-keyed parameters go only to the current delegate and are not stored, so a delegate
    // rebuilt by a later init does not get them.
    signature_.setParameter(param, value);
  }

  /** @deprecated */
  protected Object engineGetParameter(String param) {
    return signature_.getParameter(param);
  }

}
