/*
 * Binds ProxySignature to the JCA algorithm SHA224withECDSA, with no default parameters passed.
 */
package iaik.xml.crypto.alg.signature;

import java.security.GeneralSecurityException;

public class SHA224withECDSAProxySignature extends ProxySignature {

  public SHA224withECDSAProxySignature() throws GeneralSecurityException {
    super("SHA224withECDSA");
  }

}
