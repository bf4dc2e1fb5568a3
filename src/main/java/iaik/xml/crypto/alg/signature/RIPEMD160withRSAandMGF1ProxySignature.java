/*
 * Binds ProxySignature to the JCA algorithm RIPEMD160withRSAandMGF1, with no default parameters
 * passed.
 */
package iaik.xml.crypto.alg.signature;

import java.security.GeneralSecurityException;

public class RIPEMD160withRSAandMGF1ProxySignature extends ProxySignature {

  public RIPEMD160withRSAandMGF1ProxySignature() throws GeneralSecurityException {
    super("RIPEMD160withRSAandMGF1");
  }

}
