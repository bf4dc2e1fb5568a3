package iaik.pki.pathvalidation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A node of the RFC 5280 valid_policy_tree (6.1.2 a); a new node is the root, anyPolicy at depth 0.
 */
public class PolicyTreeNode implements PolicyNode {

  /**
   * The RFC 5280 anyPolicy identifier. A node with it accepts any policy as a child in
   * handlePolicies.
   */
  public static final String ANY_POLICY = "2.5.29.32.0";

  protected String validPolicy_;
  protected Set qualifiers_;
  protected boolean critical_;
  protected Set expectedPolicies_;
  protected PolicyTreeNode parent_;
  protected List children_ = new ArrayList();
  protected int depth_;

  public PolicyTreeNode() {
    this(ANY_POLICY, Collections.EMPTY_SET, false, null);
  }

  protected PolicyTreeNode(String validPolicy, Set qualifiers, boolean critical, PolicyTreeNode parent) {
    validPolicy_ = validPolicy;
    // Null qualifiers become an empty set so getPolicyQualifiers never returns null.
    qualifiers_ = qualifiers == null ? Collections.EMPTY_SET : qualifiers;
    critical_ = critical;
    // A new node expects only its own policy; handleMappings may replace this set.
    expectedPolicies_ = new HashSet(Collections.singleton(validPolicy));
    parent_ = parent;
    // The root has depth 0 and each child one more; getNodesAtDepth and prune depend on this.
    depth_ = parent == null ? 0 : parent.depth_ + 1;
  }

  /** adds a child whose expected policy set is {policy} */
  public PolicyTreeNode addChild(String policy, Set qualifiers, boolean critical) {
    PolicyTreeNode child = new PolicyTreeNode(policy, qualifiers, critical, this);
    children_.add(child);
    return child;
  }

  public void removeChild(PolicyTreeNode child) {
    children_.remove(child);
  }

  public String getValidPolicy() {
    return validPolicy_;
  }

  public Collection getPolicyQualifiers() {
    return qualifiers_;
  }

  public boolean isCritical() {
    return critical_;
  }

  public Set getExpectedPolicies() {
    return expectedPolicies_;
  }

  public void setExpectedPolicies(Set expectedPolicies) {
    expectedPolicies_ = expectedPolicies;
  }

  public PolicyNode getParent() {
    return parent_;
  }

  public Collection getChildren() {
    // This is a read-only view; change the children only through addChild and removeChild.
    return Collections.unmodifiableList(children_);
  }

  /** the nodes at the given depth below this root, as a new list */
  public Collection getNodesAtDepth(int depth) {
    List nodes = new ArrayList();
    // The node itself is included only when the asked depth equals its own.
    if (depth == depth_) {
      nodes.add(this);
    }
    collect(depth, nodes, false);
    return nodes;
  }

  /** 6.1.5 (g)(ii): the nodes whose parent is an anyPolicy node, as a new set */
  public Set getValidPolicyNodeSet() {
    List nodes = new ArrayList();
    collect(-1, nodes, true);
    return new HashSet(nodes);
  }

  private void collect(int depth, List nodes, boolean anyPolicyChildren) {
    for (Iterator it = children_.iterator(); it.hasNext();) {
      PolicyTreeNode child = (PolicyTreeNode)it.next();
      // In anyPolicy mode a child is taken at any depth when this node is anyPolicy; otherwise it
      // is matched by depth. The recursion always descends into every child.
      if (anyPolicyChildren ? ANY_POLICY.equals(validPolicy_) : child.depth_ == depth) {
        nodes.add(child);
      }
      child.collect(depth, nodes, anyPolicyChildren);
    }
  }

  /**
   * Deletes, bottom up, every node of the given depth or less that has no children.
   * @return this root, or null if the tree became empty
   */
  public PolicyTreeNode prune(int depth) {
    // The loop iterates over a copy because children are removed during it.
    for (Iterator it = new ArrayList(children_).iterator(); it.hasNext();) {
      PolicyTreeNode child = (PolicyTreeNode)it.next();
      if (child.prune(depth) == null) {
        children_.remove(child);
      }
    }
    // Childless nodes deeper than depth survive. For example, prune(1) on a tree two levels deep
    // keeps depth-2 leaves but drops childless depth-1 nodes.
    return (children_.isEmpty() && depth_ <= depth) ? null : this;
  }

  /** deletes the branches that end above the deepest level of the tree */
  public void cleanUp() {
    int maxDepth = depth_;
    // The deepest level is found by probing one level further each time.
    while (!getNodesAtDepth(maxDepth + 1).isEmpty()) {
      maxDepth++;
    }
    // Branches ending above maxDepth are removed. A tree holding only the root gives prune(-1), so
    // the root survives.
    prune(maxDepth - 1);
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < depth_; i++) {
      sb.append("  ");
    }
    sb.append(validPolicy_).append(critical_ ? " (critical)" : "").append(" expected ").append(expectedPolicies_);
    for (Iterator it = children_.iterator(); it.hasNext();) {
      sb.append(System.getProperty("line.separator")).append(it.next());
    }
    return sb.toString();
  }
}
