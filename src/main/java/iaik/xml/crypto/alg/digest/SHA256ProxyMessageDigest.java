/*
 * Proxy message digest forwarding every call to the JCA SHA-256 digest.
 */
package iaik.xml.crypto.alg.digest;

import java.security.NoSuchAlgorithmException;

public class SHA256ProxyMessageDigest extends ProxyMessageDigest {

  public SHA256ProxyMessageDigest() throws NoSuchAlgorithmException {
    super("SHA-256");
  }

}
