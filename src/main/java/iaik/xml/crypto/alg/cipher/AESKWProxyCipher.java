/*
 * Proxy cipher fixed to the JCA AES key wrap transformation.
 */
package iaik.xml.crypto.alg.cipher;

import java.security.GeneralSecurityException;

public class AESKWProxyCipher extends ProxyCipher {

  public AESKWProxyCipher() throws GeneralSecurityException {
    super("AESWrap");
  }

}
