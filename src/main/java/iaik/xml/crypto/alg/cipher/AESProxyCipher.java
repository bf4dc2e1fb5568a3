/*
 * Proxy cipher fixed to AES in CBC mode with ISO 10126 padding.
 */
package iaik.xml.crypto.alg.cipher;

import java.security.GeneralSecurityException;

public class AESProxyCipher extends ProxyCipher {

  public AESProxyCipher() throws GeneralSecurityException {
    super("AES/CBC/ISO10126Padding");
  }

}
