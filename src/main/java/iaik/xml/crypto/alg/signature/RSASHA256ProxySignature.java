/*
 * Binds ProxySignature to the JCA algorithm SHA256withRSA, with no default parameters passed.
 */
package iaik.xml.crypto.alg.signature;

import java.security.GeneralSecurityException;

public class RSASHA256ProxySignature extends ProxySignature {

  public RSASHA256ProxySignature() throws GeneralSecurityException {
    super("SHA256withRSA");
  }

}
