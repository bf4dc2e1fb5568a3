/*
 * Binds ProxySignature to the JCA algorithm RIPEMD160withRSA, with no default parameters passed.
 */
package iaik.xml.crypto.alg.signature;

import java.security.GeneralSecurityException;

public class RSARipeMD160ProxySignature extends ProxySignature {

  public RSARipeMD160ProxySignature() throws GeneralSecurityException {
    super("RIPEMD160withRSA");
  }

}
