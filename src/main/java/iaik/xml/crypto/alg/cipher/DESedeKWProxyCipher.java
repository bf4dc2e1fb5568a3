/*
 * Proxy cipher fixed to the JCA triple DES key wrap transformation.
 */
package iaik.xml.crypto.alg.cipher;

import java.security.GeneralSecurityException;

public class DESedeKWProxyCipher extends ProxyCipher {

  public DESedeKWProxyCipher() throws GeneralSecurityException {
    super("DESedeWrap");
  }

}
