package iaik.pki.revocation;

import java.util.Arrays;
import java.util.Collection;

/**
 * The reasons why a revocation status could not be determined.
 */
public class RevocationStatusUnknown {

  /**
   * Arrays.asList has a fixed size, so add and remove throw UnsupportedOperationException.
   */
  public static final Collection<String> ALL = Arrays.asList(
    "NoServiceConfigured", "ServiceUnavailable", "Unspecified", "Unknown",
    "UnSupportedCriticalExtension", "PositiveOCSPResponder");
}
