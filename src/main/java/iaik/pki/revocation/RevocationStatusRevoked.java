package iaik.pki.revocation;

/**
 * The reasons of a revoked status, indexed by their CRLReason code (RFC 5280, 5.3.1).
 */
public class RevocationStatusRevoked {

  /**
   * Index 7 holds "unused" because RFC 5280 assigns no reason to code 7.
   */
  public static final String[] ALL_ARRAY = {
    "unspecified", "keyCompromise", "cACompromise", "affiliationChanged", "superseded",
    "cessationOfOperation", "certificateHold", "unused", "removeFromCRL", "privilegeWithdrawn",
    "aACompromise" };
}
