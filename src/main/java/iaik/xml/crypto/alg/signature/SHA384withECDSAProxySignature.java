/*
 * Binds ProxySignature to the JCA algorithm SHA384withECDSA, with no default parameters passed.
 */
package iaik.xml.crypto.alg.signature;

import java.security.GeneralSecurityException;

public class SHA384withECDSAProxySignature extends ProxySignature {

  public SHA384withECDSAProxySignature() throws GeneralSecurityException {
    super("SHA384withECDSA");
  }

}
