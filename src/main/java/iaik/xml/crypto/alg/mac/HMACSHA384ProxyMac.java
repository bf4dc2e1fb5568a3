/*
 * Binds ProxyMac to the JCA algorithm HmacSHA384; the delegate does all computation.
 */
package iaik.xml.crypto.alg.mac;

import java.security.NoSuchAlgorithmException;

public class HMACSHA384ProxyMac extends ProxyMac {

  public HMACSHA384ProxyMac() throws NoSuchAlgorithmException {
    super("HmacSHA384");
  }

}
