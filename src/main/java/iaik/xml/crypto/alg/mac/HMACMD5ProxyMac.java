/*
 * Binds ProxyMac to the JCA algorithm HmacMD5; the delegate does all computation.
 */
package iaik.xml.crypto.alg.mac;

import java.security.NoSuchAlgorithmException;

public class HMACMD5ProxyMac extends ProxyMac {

  public HMACMD5ProxyMac() throws NoSuchAlgorithmException {
    super("HmacMD5");
  }

}
