/*
 * Binds ProxyMac to the JCA algorithm HmacRIPEMD160; the delegate does all computation.
 */
package iaik.xml.crypto.alg.mac;

import java.security.NoSuchAlgorithmException;

public class HMACRipeMD160ProxyMac extends ProxyMac {

  public HMACRipeMD160ProxyMac() throws NoSuchAlgorithmException {
    super("HmacRIPEMD160");
  }

}
