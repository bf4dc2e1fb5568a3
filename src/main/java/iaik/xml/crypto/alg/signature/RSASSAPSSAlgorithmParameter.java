/*
 * Binds ProxyAlgorithmParameters to the JCA name RSASSA-PSS, the same name RSASSAPSSProxySignature
 * delegates under.
 */
package iaik.xml.crypto.alg.signature;

import iaik.xml.crypto.alg.ProxyAlgorithmParameters;

import java.security.NoSuchAlgorithmException;

public class RSASSAPSSAlgorithmParameter extends ProxyAlgorithmParameters {

  public RSASSAPSSAlgorithmParameter() throws NoSuchAlgorithmException {
    super("RSASSA-PSS");
  }

}
