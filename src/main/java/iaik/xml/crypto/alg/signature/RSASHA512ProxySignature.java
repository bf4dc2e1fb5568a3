/*
 * Binds ProxySignature to the JCA algorithm SHA512withRSA, with no default parameters passed.
 */
package iaik.xml.crypto.alg.signature;

import java.security.GeneralSecurityException;

public class RSASHA512ProxySignature extends ProxySignature {

  public RSASHA512ProxySignature() throws GeneralSecurityException {
    super("SHA512withRSA");
  }

}
