/*
 * Binds ProxySignature to the JCA algorithm MD5withRSA, with no default parameters.
 */
package iaik.xml.crypto.alg.signature;

import java.security.GeneralSecurityException;

public class RSAMD5ProxySignature extends ProxySignature {

  public RSAMD5ProxySignature() throws GeneralSecurityException {
    super("MD5withRSA");
  }

}
