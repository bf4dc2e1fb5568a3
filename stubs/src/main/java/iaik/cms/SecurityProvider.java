// Stand-in for the CMS library's SecurityProvider: names the JCA provider that the CMS stand-ins
// compute digests and check signatures with; BouncyCastle's unless a subclass hands on another.
package iaik.cms;

import java.security.Provider;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class SecurityProvider {
  private static final Provider BC = new BouncyCastleProvider();

  public Provider getProvider() {
    return BC;
  }
}
