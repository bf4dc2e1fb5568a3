/*
 * Binds ProxyMac to the JCA algorithm HmacSHA512; the delegate does all computation.
 */
package iaik.xml.crypto.alg.mac;

import java.security.NoSuchAlgorithmException;

public class HMACSHA512ProxyMac extends ProxyMac {

  public HMACSHA512ProxyMac() throws NoSuchAlgorithmException {
    super("HmacSHA512");
  }

}
