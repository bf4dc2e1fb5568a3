/*
 * Proxy cipher fixed to triple DES in CBC mode with ISO 10126 padding.
 */
package iaik.xml.crypto.alg.cipher;

import java.security.GeneralSecurityException;

public class DESedeProxyCipher extends ProxyCipher {

  public DESedeProxyCipher() throws GeneralSecurityException {
    super("DESede/CBC/ISO10126Padding");
  }

}
