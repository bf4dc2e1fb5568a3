/*
 * Binds ProxySignature to the JCA algorithm SHA384withRSAandMGF1, with no default parameters
 * passed.
 */
package iaik.xml.crypto.alg.signature;

import java.security.GeneralSecurityException;

public class SHA384withRSAandMGF1ProxySignature extends ProxySignature {

  public SHA384withRSAandMGF1ProxySignature() throws GeneralSecurityException {
    super("SHA384withRSAandMGF1");
  }

}
