package iaik.pki.pathvalidation;

/**
 * The RFC 5280 state variables of a running path validation, read and set by the ExtensionHandler.
 */
public interface ValidationStatus {
  boolean isLastCertificate();
  /**
   * These are RFC 5280 counters. Extension handlers lower them through the setters as each
   * certificate demands.
   */
  int getMaxPathLength();
  void setMaxPathLength(int maxPathLength);
  PolicyNode getPolicyTree();
  void clearPolicyTree();
  int getRequireExplicitPolicy();
  void setRequireExplicitPolicy(int requireExplicitPolicy);
  /** 1 for the certificate issued by the trust anchor, n for the last one */
  int getCertificateIndex();
  int getInhibitPolicyMapping();
  void setInhibitPolicyMapping(int inhibitPolicyMapping);
  int getInhibitAnyPolicy();
  void setInhibitAnyPolicy(int inhibitAnyPolicy);
  PermittedSubtrees getPermittedSubtrees();
  ExcludedSubtrees getExcludedSubtrees();
  boolean isCaBooleanSet();
  int getPathLenConstraint();
}
