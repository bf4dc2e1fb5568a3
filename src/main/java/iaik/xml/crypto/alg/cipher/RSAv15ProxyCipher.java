/*
 * Proxy cipher fixed to RSA in ECB mode with PKCS#1 padding.
 */
package iaik.xml.crypto.alg.cipher;

import java.security.GeneralSecurityException;

public class RSAv15ProxyCipher extends ProxyCipher {

  public RSAv15ProxyCipher() throws GeneralSecurityException {
    super("RSA/ECB/PKCS1Padding");
  }

}
