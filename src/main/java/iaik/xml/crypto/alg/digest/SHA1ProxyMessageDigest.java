/*
 * Proxy message digest that forwards every call to the JCA SHA-1 digest.
 */
package iaik.xml.crypto.alg.digest;

import java.security.NoSuchAlgorithmException;

public class SHA1ProxyMessageDigest extends ProxyMessageDigest {

  public SHA1ProxyMessageDigest() throws NoSuchAlgorithmException {
    super("SHA-1");
  }

}
