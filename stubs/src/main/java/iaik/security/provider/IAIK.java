package iaik.security.provider;

import java.security.Provider;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Stand-in for the IAIK JCE provider: hands every algorithm on to BouncyCastle's provider,
 * whose registrations it copies.
 */
public class IAIK extends Provider {

  private static final long serialVersionUID = 1L;

  /** Version number compared by callers. */
  public static final double version = 3.1;

  private static IAIK instance;

  public IAIK() {
    super("IAIK", version, "Stand-in handing on to BouncyCastle");
    putAll(new BouncyCastleProvider());
  }

  public static synchronized Provider getInstance() {
    if (instance == null) instance = new IAIK();
    return instance;
  }

  /** Appends the provider unless one of its name is installed. */
  public static void addAsProvider(boolean verbose) {
    int pos = Security.addProvider(getInstance());
    if (verbose) System.out.println("Provider " + getInstance().getName() + " registered at position " + pos);
  }

  public static void addAsJDK14Provider(boolean verbose) {
    addAsProvider(verbose);
  }
}
