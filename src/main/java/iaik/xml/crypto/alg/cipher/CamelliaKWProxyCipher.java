/*
 * Proxy cipher fixed to the JCA Camellia key wrap transformation.
 */
package iaik.xml.crypto.alg.cipher;

import java.security.GeneralSecurityException;

public class CamelliaKWProxyCipher extends ProxyCipher {

  public CamelliaKWProxyCipher() throws GeneralSecurityException {
    super("CamelliaWrap");
  }

}
