/*
 * Binds ProxySignature to the JCA algorithm SHA224withRSA, with no default parameters passed.
 */
package iaik.xml.crypto.alg.signature;

import java.security.GeneralSecurityException;

public class RSASHA2224ProxySignature extends ProxySignature {

  public RSASHA2224ProxySignature() throws GeneralSecurityException {
    super("SHA224withRSA");
  }

}
