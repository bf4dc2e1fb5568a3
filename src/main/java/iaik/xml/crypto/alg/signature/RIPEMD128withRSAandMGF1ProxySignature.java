/*
 * Binds ProxySignature to the JCA algorithm RIPEMD128withRSAandMGF1, with no default parameters
 * passed.
 */
package iaik.xml.crypto.alg.signature;

import java.security.GeneralSecurityException;

public class RIPEMD128withRSAandMGF1ProxySignature extends ProxySignature {

  public RIPEMD128withRSAandMGF1ProxySignature() throws GeneralSecurityException {
    super("RIPEMD128withRSAandMGF1");
  }

}
