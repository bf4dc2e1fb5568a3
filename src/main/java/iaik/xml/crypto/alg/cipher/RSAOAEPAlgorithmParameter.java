/*
 * Proxy algorithm parameters for the JCA name OAEP, the RSA OAEP padding parameters.
 */
package iaik.xml.crypto.alg.cipher;

import iaik.xml.crypto.alg.ProxyAlgorithmParameters;

import java.security.NoSuchAlgorithmException;

public class RSAOAEPAlgorithmParameter extends ProxyAlgorithmParameters {

  public RSAOAEPAlgorithmParameter() throws NoSuchAlgorithmException {
    super("OAEP");
  }

}
