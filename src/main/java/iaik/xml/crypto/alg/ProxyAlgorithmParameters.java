/*
 * Wraps one AlgorithmParameters object for a JCA name, obtained once at construction from the
 * provider ProxyDelegation picks without a purpose, and forwards each engine call to it unchanged.
 */
package iaik.xml.crypto.alg;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.AlgorithmParametersSpi;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * AlgorithmParameters registered under an XML algorithm URI; hands every call on to the
 * parameters of the JCA name, from the provider ProxyDelegation finds.
 */
public abstract class ProxyAlgorithmParameters extends AlgorithmParametersSpi {

  /**
   * Fixed for the object's whole life; unlike the cipher proxy, the delegate is never chosen
   * again.
   */
  private final AlgorithmParameters params_;

  protected ProxyAlgorithmParameters(String algorithm) throws NoSuchAlgorithmException {
    // getInstance throws NoSuchAlgorithmException when the chosen provider does not offer the
    // name, so construction of the proxy fails.
    params_ = AlgorithmParameters.getInstance(algorithm,
      ProxyDelegation.provider("AlgorithmParameters", algorithm, null));
  }

  protected void engineInit(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException {
    params_.init(paramSpec);
  }

  protected void engineInit(byte[] params) throws IOException {
    params_.init(params);
  }

  /**
   * The format is passed through, so the delegate decides which formats it accepts.
   */
  protected void engineInit(byte[] params, String format) throws IOException {
    params_.init(params, format);
  }

  protected <T extends AlgorithmParameterSpec> T engineGetParameterSpec(Class<T> paramSpec)
    throws InvalidParameterSpecException {
    return params_.getParameterSpec(paramSpec);
  }

  protected byte[] engineGetEncoded() throws IOException {
    return params_.getEncoded();
  }

  protected byte[] engineGetEncoded(String format) throws IOException {
    return params_.getEncoded(format);
  }

  protected String engineToString() {
    return params_.toString();
  }

}
