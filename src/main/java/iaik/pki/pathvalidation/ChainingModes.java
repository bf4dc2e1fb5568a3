package iaik.pki.pathvalidation;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * The chaining modes: "pkix" checks every certificate at the validation date, "chain" checks each
 * certificate at the issuing date (notBefore) of the certificate it issued.
 */
public class ChainingModes {
  public static final String PKIX = "pkix";
  public static final String CHAIN = "chain";
  /**
   * Unmodifiable list of the accepted mode names, in the order pkix, chain.
   */
  public static final Collection<String> ALL = Collections.unmodifiableList(Arrays.asList(PKIX, CHAIN));
}
