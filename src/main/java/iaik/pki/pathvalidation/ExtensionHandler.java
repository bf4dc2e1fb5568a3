/*
 * Applies the per-certificate steps of path validation one extension OID at a time.
 * handleExtension reads the extension from the certificate, which is null when absent, and either
 * updates the shared ValidationStatus or returns false when the certificate breaks a rule; the
 * status holds the policy tree, the name subtrees, the path length and the explicit-policy and
 * inhibit counters. The policy steps depend on the status's certificate index: handlePolicies
 * works on tree nodes at depth index minus one, and handleMappings on those at depth index. So the
 * certificate policies of a certificate must be processed before its policy mappings. An extension
 * not handled here and not in KNOWN fails the certificate only when it is critical.
 */
package iaik.pki.pathvalidation;

import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.Name;
import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.x509.V3Extension;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.CertificatePolicies;
import iaik.x509.extensions.InhibitAnyPolicy;
import iaik.x509.extensions.KeyUsage;
import iaik.x509.extensions.NameConstraints;
import iaik.x509.extensions.PolicyConstraints;
import iaik.x509.extensions.PolicyMappings;
import iaik.x509.extensions.SubjectAltName;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.GeneralSubtree;
import org.bouncycastle.asn1.x509.PolicyInformation;

/**
 * Processes one extension of a certificate during path validation (RFC 5280 6.1.3 - 6.1.5),
 * updating the ValidationStatus. Returns false if the certificate violates the rule.
 */
class ExtensionHandler {

  protected static Log log = LogFactory.getLog("pki");

  // extensions recognized without processing here (used by path building or revocation checking)
  protected static final Set KNOWN = new HashSet(Arrays.asList(new String[] {
    "2.5.29.35", "2.5.29.14", "2.5.29.31", "2.5.29.37", "2.5.29.18", "2.5.29.9", "2.5.29.46",
    "1.3.6.1.5.5.7.1.1", "1.3.6.1.5.5.7.1.11", "1.3.6.1.5.5.7.48.1.5" }));

  /**
   * The extension is fetched once and may be null. The SubjectAltName and CertificatePolicies
   * handlers take null as "absent", and the other branches test for null themselves. The
   * BasicConstraints branch reads only status flags, so it runs even without the extension. A
   * parse failure of any extension returns false rather than throwing.
   */
  static boolean handleExtension(String oid, ValidationStatus status, X509Certificate cert,
      TransactionId transId) throws ValidationException {
    try {
      V3Extension ext = cert.getExtension(new iaik.asn1.ObjectID(oid));
      // Mappings, inhibitAnyPolicy, name constraints, basic constraints and keyUsage are enforced
      // only for intermediate certificates; the last certificate gets the 6.1.5 variant of policy
      // constraints.
      boolean last = status.isLastCertificate();
      if (oid.equals(SubjectAltName.oid.getID())) {
        return checkNames(status, cert, (SubjectAltName)ext, transId);
      } else if (oid.equals(CertificatePolicies.oid.getID())) {
        return handlePolicies(status, cert, (CertificatePolicies)ext, transId);
      } else if (oid.equals(PolicyMappings.oid.getID())) {
        // Short-circuit: for the last certificate or an absent extension, no mapping is processed
        // and the step cannot fail.
        return last || ext == null || handleMappings(status, (PolicyMappings)ext, transId);
      } else if (oid.equals(PolicyConstraints.oid.getID())) {
        if (ext != null) {
          handlePolicyConstraints(status, (PolicyConstraints)ext, last);
        }
        return true;
      } else if (oid.equals(InhibitAnyPolicy.oid.getID())) {
        // 6.1.4 (j)
        if (!last && ext != null && ((InhibitAnyPolicy)ext).getSkipCerts() < status.getInhibitAnyPolicy()) {
          // skipCerts can only lower the counter: a counter of 5 and skipCerts 2 give 2, while
          // skipCerts 7 leaves 5.
          status.setInhibitAnyPolicy(((InhibitAnyPolicy)ext).getSkipCerts());
        }
        return true;
      } else if (oid.equals(NameConstraints.oid.getID())) {
        // 6.1.4 (g)
        if (!last && ext != null && status.getPermittedSubtrees() != null) {
          // A null permitted-subtrees state means name constraint processing is off for this run,
          // so both subtree updates are skipped.
          GeneralSubtree[] permitted = ((NameConstraints)ext).getPermittedSubtrees();
          GeneralSubtree[] excluded = ((NameConstraints)ext).getExcludedSubtrees();
          if (permitted != null) {
            // The permitted state only narrows through intersection, while excluded subtrees only
            // accumulate.
            status.getPermittedSubtrees().intersect(permitted);
          }
          if (excluded != null) {
            status.getExcludedSubtrees().add(excluded);
          }
        }
        return true;
      } else if (oid.equals(iaik.x509.extensions.BasicConstraints.oid.getID())) {
        if (last) {
          return true;
        }
        // 6.1.4 (k), (m)
        if (!status.isCaBooleanSet()) {
          log.info(transId, "CA certificate without cA basic constraint: " + cert.getSubjectDN(), null);
          return false;
        }
        // A negative pathLenConstraint is taken as "none given"; otherwise max_path_length is
        // lowered to it, so a maximum of 4 and pathLen 1 give 1.
        if (status.getPathLenConstraint() >= 0 && status.getPathLenConstraint() < status.getMaxPathLength()) {
          status.setMaxPathLength(status.getPathLenConstraint());
        }
        return true;
      } else if (oid.equals(KeyUsage.oid.getID())) {
        // 6.1.4 (n)
        if (!last && ext != null && !((KeyUsage)ext).isSet(KeyUsage.keyCertSign)) {
          log.info(transId, "keyCertSign not set in CA certificate: " + cert.getSubjectDN(), null);
          return false;
        }
        return true;
      }
      // Reached only for OIDs without a branch above; OIDs in KNOWN pass even when critical.
      if (!KNOWN.contains(oid) && ext != null && ext.isCritical()) {
        log.info(transId, "Unknown critical extension " + oid + " in " + cert.getSubjectDN(), null);
        return false;
      }
      return true;
    } catch (X509ExtensionInitException ex) {
      log.info(transId, "Cannot parse extension " + oid, ex);
      return false;
    }
  }

  // 6.1.3 (b), (c): subject name and alternative names against the name constraints
  protected static boolean checkNames(ValidationStatus status, X509Certificate cert, SubjectAltName san,
      TransactionId transId) {
    PermittedSubtrees permitted = status.getPermittedSubtrees();
    ExcludedSubtrees excluded = status.getExcludedSubtrees();
    // No permitted state means name constraints are off, and every name passes.
    if (permitted == null) {
      return true;
    }
    Name subject = (Name)cert.getSubjectDN();
    List names = new java.util.ArrayList();
    // An empty subject DN adds no directory name, so only the alternative names are checked.
    if (subject.toX500Name().getRDNs().length > 0) {
      names.add(new GeneralName(new org.bouncycastle.asn1.x509.GeneralName(subject.toX500Name())));
      // Email addresses stored in the subject DN as PKCS#9 emailAddress attributes are also
      // checked as rfc822 names.
      RDN[] emails = subject.toX500Name().getRDNs(PKCSObjectIdentifiers.pkcs_9_at_emailAddress);
      for (int i = 0; i < emails.length; i++) {
        AttributeTypeAndValue[] atvs = emails[i].getTypesAndValues();
        for (int j = 0; j < atvs.length; j++) {
          names.add(new GeneralName(new org.bouncycastle.asn1.x509.GeneralName(
            org.bouncycastle.asn1.x509.GeneralName.rfc822Name, IETFUtils.valueToString(atvs[j].getValue()))));
        }
      }
    }
    if (san != null) {
      names.addAll(Arrays.asList(san.getGeneralNames().getNames()));
    }
    // A name fails if it lies outside the permitted subtrees or inside an excluded one, and the
    // first failing name rejects the certificate.
    for (Iterator it = names.iterator(); it.hasNext();) {
      GeneralName name = (GeneralName)it.next();
      if (!permitted.isPermitted(name) || excluded.isExcluded(name)) {
        log.info(transId, "Name " + name + " violates the name constraints.", null);
        return false;
      }
    }
    return true;
  }

  // 6.1.3 (d) - (f)
  protected static boolean handlePolicies(ValidationStatus status, X509Certificate cert,
      CertificatePolicies policies, TransactionId transId) {
    PolicyTreeNode tree = (PolicyTreeNode)status.getPolicyTree();
    int i = status.getCertificateIndex();
    // A certificate without policies deletes the whole tree (6.1.3 e); with no tree left, only the
    // explicit-policy test at the end applies.
    if (tree != null && policies == null) {
      status.clearPolicyTree();
    } else if (tree != null) {
      PolicyInformation[] infos = policies.getPolicyInformation();
      // Certificate i adds nodes at depth i, so the parents are the nodes at depth i-1.
      Collection parents = tree.getNodesAtDepth(i - 1);
      Set anyQualifiers = null;
      for (int k = 0; k < infos.length; k++) {
        String p = infos[k].getPolicyIdentifier().getId();
        Set qualifiers = qualifiers(infos[k]);
        // anyPolicy is only remembered for its qualifiers and is expanded after all specific
        // policies are attached.
        if (p.equals(PolicyTreeNode.ANY_POLICY)) {
          anyQualifiers = qualifiers;
          continue;
        }
        boolean matched = false;
        for (Iterator it = parents.iterator(); it.hasNext();) {
          PolicyTreeNode node = (PolicyTreeNode)it.next();
          // A policy becomes a child of every parent that expects it. Only when no parent does is
          // it attached under each anyPolicy parent instead.
          if (node.getExpectedPolicies().contains(p)) {
            node.addChild(p, qualifiers, policies.isCritical());
            matched = true;
          }
        }
        for (Iterator it = parents.iterator(); !matched && it.hasNext();) {
          PolicyTreeNode node = (PolicyTreeNode)it.next();
          if (node.getValidPolicy().equals(PolicyTreeNode.ANY_POLICY)) {
            node.addChild(p, qualifiers, policies.isCritical());
          }
        }
      }
      boolean selfIssued = cert.getSubjectDN().equals(cert.getIssuerDN());
      // anyPolicy in the certificate gives each parent a child for every expected policy it still
      // lacks. This happens only while inhibit_anyPolicy is positive, or for a self-issued
      // intermediate certificate.
      if (anyQualifiers != null && (status.getInhibitAnyPolicy() > 0 || (!status.isLastCertificate() && selfIssued))) {
        for (Iterator it = parents.iterator(); it.hasNext();) {
          PolicyTreeNode node = (PolicyTreeNode)it.next();
          for (Iterator e = node.getExpectedPolicies().iterator(); e.hasNext();) {
            String p = (String)e.next();
            // This check keeps a policy from being added twice when the loop above already
            // attached it.
            if (!hasChild(node, p)) {
              node.addChild(p, anyQualifiers, policies.isCritical());
            }
          }
        }
      }
      // Pruning to depth i-1 removes parents that got no child, and then any ancestors left
      // childless. With i = 2, a depth-1 node without a depth-2 child goes, and so does a root
      // left empty; null means the tree is empty.
      if (tree.prune(i - 1) == null) {
        status.clearPolicyTree();
      }
    }
    // An explicit_policy of zero or below with no tree fails the certificate (6.1.3 f).
    if (status.getRequireExplicitPolicy() <= 0 && status.getPolicyTree() == null) {
      log.info(transId, "Explicit policy required, but no valid policy.", null);
      return false;
    }
    return true;
  }

  // 6.1.4 (a), (b)
  protected static boolean handleMappings(ValidationStatus status, PolicyMappings ext, TransactionId transId) {
    // Pairs are grouped by issuer-domain policy, so (A,B) and (A,C) give A -> {B, C}. Either side
    // being anyPolicy rejects the certificate before the tree is touched.
    String[][] pairs = ext.getMappings();
    Map mappings = new HashMap();
    for (int k = 0; k < pairs.length; k++) {
      if (pairs[k][0].equals(PolicyTreeNode.ANY_POLICY) || pairs[k][1].equals(PolicyTreeNode.ANY_POLICY)) {
        log.info(transId, "Policy mapping from or to anyPolicy.", null);
        return false;
      }
      Set subjectPolicies = (Set)mappings.computeIfAbsent(pairs[k][0], key -> new HashSet());
      subjectPolicies.add(pairs[k][1]);
    }
    PolicyTreeNode tree = (PolicyTreeNode)status.getPolicyTree();
    if (tree == null) {
      return true;
    }
    int i = status.getCertificateIndex();
    // Mappings act on the nodes at this certificate's own depth i, which handlePolicies created
    // just before.
    Collection nodes = tree.getNodesAtDepth(i);
    for (Iterator m = mappings.entrySet().iterator(); m.hasNext();) {
      Map.Entry mapping = (Map.Entry)m.next();
      boolean found = false;
      PolicyTreeNode anyNode = null;
      for (Iterator it = nodes.iterator(); it.hasNext();) {
        PolicyTreeNode node = (PolicyTreeNode)it.next();
        if (node.getValidPolicy().equals(mapping.getKey())) {
          found = true;
          // When mapping is allowed, the mapped set replaces the node's expected policies. When it
          // is inhibited, the node is cut from its parent, and pruning below removes the emptied
          // ancestors.
          if (status.getInhibitPolicyMapping() > 0) {
            node.setExpectedPolicies(new HashSet((Set)mapping.getValue()));
          } else {
            ((PolicyTreeNode)node.getParent()).removeChild(node);
          }
        } else if (node.getValidPolicy().equals(PolicyTreeNode.ANY_POLICY)) {
          anyNode = node;
        }
      }
      // If no node has the mapped policy but an anyPolicy node exists at this depth, a sibling is
      // created with that policy. It takes the anyPolicy node's qualifiers and criticality and
      // gets the mapped set (6.1.4 b 1).
      if (!found && anyNode != null && status.getInhibitPolicyMapping() > 0) {
        PolicyTreeNode child = ((PolicyTreeNode)anyNode.getParent()).addChild((String)mapping.getKey(),
          (Set)anyNode.getPolicyQualifiers(), anyNode.isCritical());
        child.setExpectedPolicies(new HashSet((Set)mapping.getValue()));
      }
    }
    // Pruning is needed only when nodes were removed, which happens only while mapping is
    // inhibited.
    if (status.getInhibitPolicyMapping() <= 0 && tree.prune(i - 1) == null) {
      status.clearPolicyTree();
    }
    return true;
  }

  // 6.1.4 (i) for intermediate certificates, 6.1.5 (b) for the last one
  protected static void handlePolicyConstraints(ValidationStatus status, PolicyConstraints pc, boolean last) {
    // A negative field is treated as absent. For the last certificate, only a
    // requireExplicitPolicy of 0 matters, and it sets explicit_policy to 0. For intermediates both
    // counters are only ever lowered: a counter of 3 and a field of 1 give 1.
    int explicit = pc.getRequireExplicitPolicy();
    if (last) {
      if (explicit == 0) {
        status.setRequireExplicitPolicy(0);
      }
      return;
    }
    if (explicit >= 0 && explicit < status.getRequireExplicitPolicy()) {
      status.setRequireExplicitPolicy(explicit);
    }
    int inhibit = pc.getInhibitPolicyMapping();
    if (inhibit >= 0 && inhibit < status.getInhibitPolicyMapping()) {
      status.setInhibitPolicyMapping(inhibit);
    }
  }

  private static boolean hasChild(PolicyTreeNode node, String policy) {
    for (Iterator it = node.getChildren().iterator(); it.hasNext();) {
      if (((PolicyNode)it.next()).getValidPolicy().equals(policy)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Copies the qualifiers into a new set, which is empty when the policy has none, so tree nodes
   * never hold null qualifiers.
   */
  private static Set qualifiers(PolicyInformation info) {
    Set set = new HashSet();
    if (info.getPolicyQualifiers() != null) {
      for (Iterator it = info.getPolicyQualifiers().iterator(); it.hasNext();) {
        set.add((ASN1Encodable)it.next());
      }
    }
    return set;
  }
}
