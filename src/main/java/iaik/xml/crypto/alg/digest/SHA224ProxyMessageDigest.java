/*
 * Proxy message digest forwarding every call to the JCA SHA-224 digest.
 */
package iaik.xml.crypto.alg.digest;

import java.security.NoSuchAlgorithmException;

public class SHA224ProxyMessageDigest extends ProxyMessageDigest {

  public SHA224ProxyMessageDigest() throws NoSuchAlgorithmException {
    super("SHA-224");
  }

}
