package iaik.xml.crypto.alg;

import iaik.security.provider.IAIK;
import iaik.xml.crypto.XSecProvider;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;

/**
 * The rule every algorithm proxy follows to find the provider that really does its algorithm.
 */
public final class ProxyDelegation {

  private ProxyDelegation() {
  }

  /**
   * Asks XSecProvider for the delegation of "type.algorithm" (a JCA name, never the URI, which
   * resolves to XSecProvider itself) and purpose; if it names none, the first installed provider
   * of the algorithm; if none is installed, IAIK (RIPEMD, Whirlpool, Camellia, the MGF1 signatures).
   */
  public static Provider provider(String type, String algorithm, XSecProvider.Purpose purpose)
    throws NoSuchAlgorithmException {
    Provider p = XSecProvider.getDelegationProvider(type + "." + algorithm, purpose);
    if (p != null) {
      return p;
    }
    // getProviders returns null, never an empty array, when nothing installed has the algorithm,
    // so installed[0] needs only the null check.
    Provider[] installed = Security.getProviders(type + "." + algorithm);
    // IAIK is returned unchecked; if it lacks the algorithm, the caller's getInstance fails.
    return (installed != null) ? installed[0] : IAIK.getInstance();
  }

}
