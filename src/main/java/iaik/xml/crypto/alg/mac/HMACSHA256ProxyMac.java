/*
 * Binds ProxyMac to the JCA algorithm HmacSHA256; the delegate does all computation.
 */
package iaik.xml.crypto.alg.mac;

import java.security.NoSuchAlgorithmException;

public class HMACSHA256ProxyMac extends ProxyMac {

  public HMACSHA256ProxyMac() throws NoSuchAlgorithmException {
    super("HmacSHA256");
  }

}
