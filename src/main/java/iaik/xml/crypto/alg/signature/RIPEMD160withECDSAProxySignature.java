/*
 * Binds ProxySignature to the JCA algorithm RIPEMD160withECDSA, with no default parameters passed.
 */
package iaik.xml.crypto.alg.signature;

import java.security.GeneralSecurityException;

public class RIPEMD160withECDSAProxySignature extends ProxySignature {

  public RIPEMD160withECDSAProxySignature() throws GeneralSecurityException {
    super("RIPEMD160withECDSA");
  }

}
