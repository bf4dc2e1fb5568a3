/*
 * Forwards key factory calls to a KeyFactory for one JCA algorithm name, looking the provider up
 * again on every call. The purpose is PRIVATE when a private key is produced or passed in, and
 * PUBLIC otherwise. The lookup in the constructor keeps no result; it only makes construction fail
 * when the name can't be served.
 */
package iaik.xml.crypto.alg.keyfactory;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.alg.ProxyDelegation;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyFactorySpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

/**
 * KeyFactory registered under XML algorithm URIs; hands every call on to the key factory of the
 * JCA name, from the provider ProxyDelegation finds for the purpose PUBLIC or PRIVATE.
 */
public abstract class ProxyKeyFactory extends KeyFactorySpi {

  private final String algorithm_;

  protected ProxyKeyFactory(String algorithm) throws NoSuchAlgorithmException {
    algorithm_ = algorithm;
    delegate(false);
  }

  /**
   * No delegate is cached; each call repeats both the provider lookup and KeyFactory.getInstance.
   */
  private KeyFactory delegate(boolean isPrivate) throws NoSuchAlgorithmException {
    return KeyFactory.getInstance(algorithm_, ProxyDelegation.provider("KeyFactory", algorithm_,
      isPrivate ? XSecProvider.Purpose.KeyFactoryPurpose.PRIVATE
        : XSecProvider.Purpose.KeyFactoryPurpose.PUBLIC));
  }

  protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
    try {
      return delegate(false).generatePublic(keySpec);
    } catch (NoSuchAlgorithmException e) {
      // A lookup failure at call time comes out as the exception this method may throw, with the
      // original as cause.
      throw new InvalidKeySpecException(e.getMessage(), e);
    }
  }

  protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
    try {
      return delegate(true).generatePrivate(keySpec);
    } catch (NoSuchAlgorithmException e) {
      throw new InvalidKeySpecException(e.getMessage(), e);
    }
  }

  protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec)
    throws InvalidKeySpecException {
    try {
      // Any key that is not a PrivateKey, a secret key included, selects the PUBLIC purpose.
      return delegate(key instanceof PrivateKey).getKeySpec(key, keySpec);
    } catch (NoSuchAlgorithmException e) {
      throw new InvalidKeySpecException(e.getMessage(), e);
    }
  }

  protected Key engineTranslateKey(Key key) throws InvalidKeyException {
    try {
      return delegate(key instanceof PrivateKey).translateKey(key);
    } catch (NoSuchAlgorithmException e) {
      throw new InvalidKeyException(e.getMessage(), e);
    }
  }

}
