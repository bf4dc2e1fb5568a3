package iaik.xml.crypto.alg.signature;

import java.security.GeneralSecurityException;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;

public class RSASSAPSSProxySignature extends ProxySignature {

  /**
   * A salt of 32 is the SHA-256 digest length in bytes. These defaults are set on every delegate
   * until replaced.
   */
  public RSASSAPSSProxySignature() throws GeneralSecurityException {
    // the RSAPSSParams defaults: SHA-256, MGF1 with SHA-256, salt of the digest length, trailer 1
    super("RSASSA-PSS",
      new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1));
  }

}
