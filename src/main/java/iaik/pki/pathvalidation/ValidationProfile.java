/*
 * Holds the path validation inputs, which are set once in the constructor and then only exposed
 * through getters. They are the revocation checking switch, the user-initial-policy-set, the
 * policy and name constraint processing switches, and the three initial inhibit and explicit
 * flags.
 */
package iaik.pki.pathvalidation;

import java.util.Collections;
import java.util.Set;

/**
 * The RFC 5280 (6.1.1) inputs of a path validation plus the revocation checking switch.
 */
public class ValidationProfile {

  protected boolean revocationChecking_;
  protected Set initialPolicySet_;
  protected boolean policyProcessing_;
  protected boolean initialAnyPolicyInhibit_;
  protected boolean initialPolicyMappingInhibit_;
  protected boolean initialExplicitPolicy_;
  protected boolean nameConstraintsProcessing_;

  /** Policy and name constraint processing on, user-initial-policy-set {anyPolicy}, initial flags off. */
  public ValidationProfile(boolean revocationChecking) {
    // The one-argument form accepts any policy: the initial set is {anyPolicy}, policy and name
    // constraint processing are on, and no inhibit or explicit-policy flag is set.
    this(revocationChecking, Collections.singleton(PolicyTreeNode.ANY_POLICY), true, false, false, false, true);
  }

  public ValidationProfile(boolean revocationChecking, Set initialPolicySet, boolean policyProcessing,
      boolean initialAnyPolicyInhibit, boolean initialPolicyMappingInhibit,
      boolean initialExplicitPolicy, boolean nameConstraintsProcessing) {
    revocationChecking_ = revocationChecking;
    // The set is stored as given. With the one-argument constructor it is a singleton set that
    // cannot be modified.
    initialPolicySet_ = initialPolicySet;
    policyProcessing_ = policyProcessing;
    initialAnyPolicyInhibit_ = initialAnyPolicyInhibit;
    initialPolicyMappingInhibit_ = initialPolicyMappingInhibit;
    initialExplicitPolicy_ = initialExplicitPolicy;
    nameConstraintsProcessing_ = nameConstraintsProcessing;
  }

  public boolean getRevocationChecking() {
    return revocationChecking_;
  }

  public Set getInitialPolicySet() {
    return initialPolicySet_;
  }

  public boolean getPolicyProcessing() {
    return policyProcessing_;
  }

  public boolean getInitialAnyPolicyInhibit() {
    return initialAnyPolicyInhibit_;
  }

  public boolean getInitialPolicyMappingInhibit() {
    return initialPolicyMappingInhibit_;
  }

  public boolean getInitialExplicitPolicy() {
    return initialExplicitPolicy_;
  }

  public boolean getNameConstraintsProcessing() {
    return nameConstraintsProcessing_;
  }
}
