// Stand-in for the AdES validation library's constants: the main and sub indications of a
// signature validation report (after EN 319 102-1).
package iaik.esi.sva;

public final class SVAConstants {
  public enum Status { TOTAL_PASSED, TOTAL_FAILED, INDETERMINATE, ERROR }

  public enum SubStatus {
    FORMAT_FAILURE, HASH_FAILURE, SIG_CRYPTO_FAILURE, REVOKED, NO_SIGNING_CERTIFICATE_FOUND,
    NO_CERTIFICATE_CHAIN_FOUND, CERTIFICATE_CHAIN_GENERAL_FAILURE, OUT_OF_BOUNDS_NO_POE, TRY_LATER, NO_POE,
    TIMESTAMP_ORDER_FAILURE, ERROR
  }

  private SVAConstants() {
  }
}
