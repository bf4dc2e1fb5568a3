/*
 * Binds ProxySignature to the JCA algorithm MD5withRSAandMGF1, with no default parameters passed.
 */
package iaik.xml.crypto.alg.signature;

import java.security.GeneralSecurityException;

public class MD5withRSAandMGF1ProxySignature extends ProxySignature {

  public MD5withRSAandMGF1ProxySignature() throws GeneralSecurityException {
    super("MD5withRSAandMGF1");
  }

}
