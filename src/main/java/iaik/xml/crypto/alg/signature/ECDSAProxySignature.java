/*
 * Binds ProxySignature to SHA1withECDSA, so this ECDSA class fixes the digest to SHA-1.
 */
package iaik.xml.crypto.alg.signature;

import java.security.GeneralSecurityException;

public class ECDSAProxySignature extends ProxySignature {

  public ECDSAProxySignature() throws GeneralSecurityException {
    super("SHA1withECDSA");
  }

}
