package iaik.xml.crypto.alg.keyfactory;

import java.security.NoSuchAlgorithmException;

/**
 * RSA key factory; the provider may differ for public and private keys.
 */
public class RSAProxyKeyFactory extends ProxyKeyFactory {

  public RSAProxyKeyFactory() throws NoSuchAlgorithmException {
    super("RSA");
  }

}
