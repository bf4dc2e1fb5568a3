/*
 * Binds ProxySignature to the JCA algorithm WHIRLPOOLwithRSAandMGF1, with no default parameters
 * passed.
 */
package iaik.xml.crypto.alg.signature;

import java.security.GeneralSecurityException;

public class WHIRLPOOLwithRSAandMGF1ProxySignature extends ProxySignature {

  public WHIRLPOOLwithRSAandMGF1ProxySignature() throws GeneralSecurityException {
    super("WHIRLPOOLwithRSAandMGF1");
  }

}
