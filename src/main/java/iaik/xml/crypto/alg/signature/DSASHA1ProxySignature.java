/*
 * Binds ProxySignature to the JCA algorithm SHA1withDSA, with no default parameters.
 */
package iaik.xml.crypto.alg.signature;

import java.security.GeneralSecurityException;

public class DSASHA1ProxySignature extends ProxySignature {

  public DSASHA1ProxySignature() throws GeneralSecurityException {
    super("SHA1withDSA");
  }

}
