/*
 * Proxy message digest that forwards every call to the JCA RIPEMD160 digest.
 */
package iaik.xml.crypto.alg.digest;

import java.security.NoSuchAlgorithmException;

public class RipeMD160ProxyMessageDigest extends ProxyMessageDigest {

  public RipeMD160ProxyMessageDigest() throws NoSuchAlgorithmException {
    super("RIPEMD160");
  }

}
