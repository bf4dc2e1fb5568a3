/*
 * Binds ProxySignature to the JCA algorithm SHA1withRSAandMGF1, with no default parameters passed.
 */
package iaik.xml.crypto.alg.signature;

import java.security.GeneralSecurityException;

public class SHA1withRSAandMGF1ProxySignature extends ProxySignature {

  public SHA1withRSAandMGF1ProxySignature() throws GeneralSecurityException {
    super("SHA1withRSAandMGF1");
  }

}
