/*
 * Binds ProxySignature to the JCA algorithm SHA256withRSAandMGF1, with no default parameters
 * passed.
 */
package iaik.xml.crypto.alg.signature;

import java.security.GeneralSecurityException;

public class SHA256withRSAandMGF1ProxySignature extends ProxySignature {

  public SHA256withRSAandMGF1ProxySignature() throws GeneralSecurityException {
    super("SHA256withRSAandMGF1");
  }

}
