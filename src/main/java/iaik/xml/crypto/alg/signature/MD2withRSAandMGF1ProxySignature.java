/*
 * Binds ProxySignature to the JCA algorithm MD2withRSAandMGF1, with no default parameters passed.
 */
package iaik.xml.crypto.alg.signature;

import java.security.GeneralSecurityException;

public class MD2withRSAandMGF1ProxySignature extends ProxySignature {

  public MD2withRSAandMGF1ProxySignature() throws GeneralSecurityException {
    super("MD2withRSAandMGF1");
  }

}
