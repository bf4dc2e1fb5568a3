/*
 * Proxy key factory that forwards every call to the JCA EC key factory.
 */
package iaik.xml.crypto.alg.keyfactory;

import java.security.NoSuchAlgorithmException;

public class ECDSAProxyKeyFactory extends ProxyKeyFactory {

  public ECDSAProxyKeyFactory() throws NoSuchAlgorithmException {
    super("EC");
  }

}
