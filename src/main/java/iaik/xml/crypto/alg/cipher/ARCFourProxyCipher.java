/*
 * Proxy cipher fixed to the JCA ARCFOUR stream cipher transformation.
 */
package iaik.xml.crypto.alg.cipher;

import java.security.GeneralSecurityException;

public class ARCFourProxyCipher extends ProxyCipher {

  public ARCFourProxyCipher() throws GeneralSecurityException {
    super("ARCFOUR");
  }

}
