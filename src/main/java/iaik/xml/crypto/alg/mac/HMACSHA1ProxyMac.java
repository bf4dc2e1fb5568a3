/*
 * Binds ProxyMac to the JCA algorithm HmacSHA1; the delegate does all computation.
 */
package iaik.xml.crypto.alg.mac;

import java.security.NoSuchAlgorithmException;

public class HMACSHA1ProxyMac extends ProxyMac {

  public HMACSHA1ProxyMac() throws NoSuchAlgorithmException {
    super("HmacSHA1");
  }

}
