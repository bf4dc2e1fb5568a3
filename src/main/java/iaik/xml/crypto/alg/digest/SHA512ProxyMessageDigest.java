/*
 * Proxy message digest forwarding every call to the JCA SHA-512 digest.
 */
package iaik.xml.crypto.alg.digest;

import java.security.NoSuchAlgorithmException;

public class SHA512ProxyMessageDigest extends ProxyMessageDigest {

  public SHA512ProxyMessageDigest() throws NoSuchAlgorithmException {
    super("SHA-512");
  }

}
