/*
 * Binds ProxySignature to the JCA algorithm SHA384withRSA, with no default parameters passed.
 */
package iaik.xml.crypto.alg.signature;

import java.security.GeneralSecurityException;

public class RSASHA384ProxySignature extends ProxySignature {

  public RSASHA384ProxySignature() throws GeneralSecurityException {
    super("SHA384withRSA");
  }

}
