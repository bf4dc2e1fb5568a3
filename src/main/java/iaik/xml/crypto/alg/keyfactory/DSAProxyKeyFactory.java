/*
 * Proxy key factory that forwards every call to the JCA DSA key factory.
 */
package iaik.xml.crypto.alg.keyfactory;

import java.security.NoSuchAlgorithmException;

public class DSAProxyKeyFactory extends ProxyKeyFactory {

  public DSAProxyKeyFactory() throws NoSuchAlgorithmException {
    super("DSA");
  }

}
