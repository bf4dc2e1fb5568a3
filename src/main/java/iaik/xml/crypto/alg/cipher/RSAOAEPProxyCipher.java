/*
 * Proxy cipher fixed to RSA in ECB mode with OAEP padding.
 */
package iaik.xml.crypto.alg.cipher;

import java.security.GeneralSecurityException;

public class RSAOAEPProxyCipher extends ProxyCipher {

  public RSAOAEPProxyCipher() throws GeneralSecurityException {
    super("RSA/ECB/OAEPPadding");
  }

}
