/*
 * Binds ProxySignature to the JCA algorithm SHA512withECDSA, with no default parameters passed.
 */
package iaik.xml.crypto.alg.signature;

import java.security.GeneralSecurityException;

public class SHA512withECDSAProxySignature extends ProxySignature {

  public SHA512withECDSAProxySignature() throws GeneralSecurityException {
    super("SHA512withECDSA");
  }

}
