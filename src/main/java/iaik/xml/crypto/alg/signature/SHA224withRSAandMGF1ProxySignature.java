/*
 * Binds ProxySignature to the JCA algorithm SHA224withRSAandMGF1, with no default parameters
 * passed.
 */
package iaik.xml.crypto.alg.signature;

import java.security.GeneralSecurityException;

public class SHA224withRSAandMGF1ProxySignature extends ProxySignature {

  public SHA224withRSAandMGF1ProxySignature() throws GeneralSecurityException {
    super("SHA224withRSAandMGF1");
  }

}
