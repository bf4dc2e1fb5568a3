/*
 * Proxy message digest forwarding every call to the JCA SHA-384 digest.
 */
package iaik.xml.crypto.alg.digest;

import java.security.NoSuchAlgorithmException;

public class SHA384ProxyMessageDigest extends ProxyMessageDigest {

  public SHA384ProxyMessageDigest() throws NoSuchAlgorithmException {
    super("SHA-384");
  }

}
