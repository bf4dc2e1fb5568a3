/*
 * Binds ProxySignature to the JCA algorithm SHA1withRSA, with no default parameters.
 */
package iaik.xml.crypto.alg.signature;

import java.security.GeneralSecurityException;

public class RSASHA1ProxySignature extends ProxySignature {

  public RSASHA1ProxySignature() throws GeneralSecurityException {
    super("SHA1withRSA");
  }

}
