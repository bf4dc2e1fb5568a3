/*
 * Proxy message digest that forwards every call to the JCA MD5 digest.
 */
package iaik.xml.crypto.alg.digest;

import java.security.NoSuchAlgorithmException;

public class MD5ProxyMessageDigest extends ProxyMessageDigest {

  public MD5ProxyMessageDigest() throws NoSuchAlgorithmException {
    super("MD5");
  }

}
