/*
 * Binds ProxySignature to the JCA algorithm SHA256withECDSA, with no default parameters passed.
 */
package iaik.xml.crypto.alg.signature;

import java.security.GeneralSecurityException;

public class SHA256withECDSAProxySignature extends ProxySignature {

  public SHA256withECDSAProxySignature() throws GeneralSecurityException {
    super("SHA256withECDSA");
  }

}
