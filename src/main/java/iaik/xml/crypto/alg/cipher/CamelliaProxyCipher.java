/*
 * Proxy cipher fixed to Camellia in CBC mode with ISO 10126 padding.
 */
package iaik.xml.crypto.alg.cipher;

import java.security.GeneralSecurityException;

public class CamelliaProxyCipher extends ProxyCipher {

  public CamelliaProxyCipher() throws GeneralSecurityException {
    super("Camellia/CBC/ISO10126Padding");
  }

}
