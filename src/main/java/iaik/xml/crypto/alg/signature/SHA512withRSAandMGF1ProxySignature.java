/*
 * Binds ProxySignature to the JCA algorithm SHA512withRSAandMGF1, with no default parameters
 * passed.
 */
package iaik.xml.crypto.alg.signature;

import java.security.GeneralSecurityException;

public class SHA512withRSAandMGF1ProxySignature extends ProxySignature {

  public SHA512withRSAandMGF1ProxySignature() throws GeneralSecurityException {
    super("SHA512withRSAandMGF1");
  }

}
