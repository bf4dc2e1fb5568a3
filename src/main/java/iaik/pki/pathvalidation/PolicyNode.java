/*
 * Read-only view of one valid_policy_tree node: its policy, qualifiers, criticality, expected
 * policies, parent and children.
 */
package iaik.pki.pathvalidation;

import java.util.Collection;
import java.util.Set;

/**
 * A node of the RFC 5280 valid_policy_tree.
 */
public interface PolicyNode {
  String getValidPolicy();
  Collection getPolicyQualifiers();
  boolean isCritical();
  Set getExpectedPolicies();
  PolicyNode getParent();
  Collection getChildren();
}
