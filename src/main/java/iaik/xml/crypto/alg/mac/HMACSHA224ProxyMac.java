/*
 * Binds ProxyMac to the JCA algorithm HmacSHA224; the delegate does all computation.
 */
package iaik.xml.crypto.alg.mac;

import java.security.NoSuchAlgorithmException;

public class HMACSHA224ProxyMac extends ProxyMac {

  public HMACSHA224ProxyMac() throws NoSuchAlgorithmException {
    super("HmacSHA224");
  }

}
