/*
 * Checks the certificate path rules of validation by building short chains with TestCerts and
 * running each one through validateCertificateChain on a module built by PKIModuleTest. Every case
 * reduces the outcome to one string through check: "VALID", or the failed reason of the invalid
 * result, such as "EXTENSIONS", "CHAINING" or "CERTIFICATE EXPIRED". A chain is listed end entity
 * first, and its last element also becomes the module's trusted certificate. PLAIN is the profile
 * built from a single flag. explicit fixes the initial policy set and turns on the remaining flags
 * that the policy and name cases rely on.
 */
package iaik.pki;

import static iaik.pki.TestCerts.ext;
import static org.junit.jupiter.api.Assertions.*;

import iaik.pki.pathvalidation.PolicyNode;
import iaik.pki.pathvalidation.PolicyTreeNode;
import iaik.pki.pathvalidation.ValidationProfile;
import iaik.pki.pathvalidation.ValidationResultInvalid;
import iaik.pki.pathvalidation.ValidationResultValid;
import iaik.x509.X509Certificate;

import java.math.BigInteger;
import java.util.Collections;
import java.util.Set;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.*;
import org.junit.jupiter.api.Test;

/**
 * The RFC 5280 rules BasicPathValidator applies, through validateCertificateChain.
 */
public class PathValidationRulesTest {

  /**
   * ANY is the anyPolicy OID; P1 to P3 are three distinct policy OIDs on one arc, used only for
   * comparison in the policy tree.
   */
  static final String ANY = "2.5.29.32.0", P1 = "1.2.3.1", P2 = "1.2.3.2", P3 = "1.2.3.3";
  static final ValidationProfile PLAIN = new ValidationProfile(false);

  /** "VALID" or the failed reason of the chain (end entity first, anchor last) */
  static String check(DefaultPKIConfiguration config, ValidationProfile vp, TestCerts... chain) throws Exception {
    // Only the certificates are passed on, because validateCertificateChain takes a plain array in
    // the same order as the arguments.
    X509Certificate[] certs = new X509Certificate[chain.length];
    for (int i = 0; i < chain.length; i++) {
      certs[i] = chain[i].cert;
    }
    // The last certificate of the chain is both the trust anchor of the module and the end of the
    // array, and validation runs at TestCerts.NOW, so the validity periods made by TestCerts.days
    // are judged against the instant they were derived from.
    PKIResult r = PKIModuleTest.module(config, 0, false, vp, certs[certs.length - 1])
      .validateCertificateChain(TestCerts.NOW, true, certs, null, PKIModuleTest.TID);
    // An invalid outcome is cast to ValidationResultInvalid, so a failed chain is reported by its
    // reason code, not by an exception.
    return r.isCertificateValid() ? "VALID" : ((ValidationResultInvalid)r.getValidationResult()).getFailedReason();
  }

  static String check(ValidationProfile vp, TestCerts... chain) throws Exception {
    return check(PKIModuleTest.config(), vp, chain);
  }

  static ValidationProfile explicit(String... initial) {
    // The explicit profiles differ from the one used to switch off name constraints only in their
    // last two flags, so those two flags decide whether the name constraint case rejects anything.
    return new ValidationProfile(false, Set.of(initial), true, false, false, true, true);
  }

  /**
   * Builds a non-critical certificatePolicies extension with one PolicyInformation per OID and no
   * qualifiers, which gives one policy tree node per OID at that depth.
   */
  static Extension policies(String... oids) throws Exception {
    PolicyInformation[] infos = new PolicyInformation[oids.length];
    for (int i = 0; i < oids.length; i++) {
      infos[i] = new PolicyInformation(new ASN1ObjectIdentifier(oids[i]));
    }
    return ext(Extension.certificatePolicies, false, new CertificatePolicies(infos));
  }

  /**
   * Builds a critical policyMappings extension with a single pair, in which the issuer domain
   * policy from maps to the subject domain policy to.
   */
  static Extension mapping(String from, String to) throws Exception {
    return ext(Extension.policyMappings, true, new PolicyMappings(CertPolicyId.getInstance(new ASN1ObjectIdentifier(from)),
      CertPolicyId.getInstance(new ASN1ObjectIdentifier(to))));
  }

  /**
   * BasicConstraints(int) marks the certificate as a CA with this path length. Because
   * TestCerts.make adds its own basicConstraints only when none is given, this extension replaces
   * the default one.
   */
  static Extension basic(int pathLen) throws Exception {
    return ext(Extension.basicConstraints, true, new BasicConstraints(pathLen));
  }

  @Test
  void basicConstraintsAndPathLength() throws Exception {
    TestCerts root = TestCerts.root("CN=R");
    TestCerts ca0 = root.issue("CN=CA0", true, basic(0));
    TestCerts sub0 = ca0.issue("CN=Sub", true);
    // ca0 has path length 0, so no CA may follow it; sub0 is a second CA beneath it, and the chain
    // fails.
    assertEquals("EXTENSIONS", check(PLAIN, sub0.issue("CN=E", false), sub0, ca0, root));
    // With no CA under ca0, the end entity is issued directly by it and path length 0 is
    // respected.
    assertEquals("VALID", check(PLAIN, ca0.issue("CN=E", false), ca0, root));
    TestCerts ca1 = root.issue("CN=CA1", true, basic(1));
    TestCerts sub1 = ca1.issue("CN=Sub", true);
    // Path length 1 allows exactly one further CA (sub1) between ca1 and the end entity.
    assertEquals("VALID", check(PLAIN, sub1.issue("CN=E", false), sub1, ca1, root));
    // not a CA, though it may sign certificates
    TestCerts notCa = root.issue("CN=NotCA", false, ext(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign)));
    // keyCertSign alone does not make an issuer acceptable: the default basicConstraints of a
    // certificate issued with ca false has cA false, so the chain fails on extensions.
    assertEquals("EXTENSIONS", check(PLAIN, notCa.issue("CN=E", false), notCa, root));
  }

  @Test
  void keyUsageOfCaCertificates() throws Exception {
    TestCerts root = TestCerts.root("CN=R");
    // The given key usage replaces make's default keyCertSign and cRLSign, so this CA lacks
    // keyCertSign and cannot validly issue the end entity.
    TestCerts ca = root.issue("CN=CA", true, ext(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature)));
    assertEquals("EXTENSIONS", check(PLAIN, ca.issue("CN=E", false), ca, root));
  }

  @Test
  void policyTreeAndInitialPolicySet() throws Exception {
    TestCerts root = TestCerts.root("CN=R");
    TestCerts ca = root.issue("CN=CA", true, policies(P1));
    TestCerts ee1 = ca.issue("CN=E1", false, policies(P1));
    // Trust anchor excluded, the chain holds two certificates. The policy tree therefore has the
    // anyPolicy root at depth 0, the CA's P1 node at depth 1 and the end entity's node at depth 2,
    // which is read next.
    PKIResult r = PKIModuleTest.module(PKIModuleTest.config(), 0, false, explicit(ANY), root.cert)
      .validateCertificateChain(TestCerts.NOW, true, new X509Certificate[] { ee1.cert, ca.cert, root.cert }, null, PKIModuleTest.TID);
    PolicyNode leaf = (PolicyNode)((PolicyTreeNode)((ValidationResultValid)r.getValidationResult()).getPolicyTree())
      .getNodesAtDepth(2).iterator().next();
    assertEquals(P1, leaf.getValidPolicy());
    // The end entity asserts P2, which has no parent among the CA's policies, so the tree ends up
    // empty; the explicit profile then rejects the chain.
    assertEquals("EXTENSIONS", check(explicit(ANY), ca.issue("CN=E2", false, policies(P2)), ca, root));
    // An end entity without certificatePolicies adds no node at depth 2 and also empties the tree.
    assertEquals("EXTENSIONS", check(explicit(ANY), ca.issue("CN=E3", false), ca, root));
    // without an explicit policy requirement the empty tree is accepted
    assertEquals("VALID", check(PLAIN, ca.issue("CN=E2", false, policies(P2)), ca, root));
    // intersection with the user initial policy set
    assertEquals("VALID", check(explicit(P1, P3), ee1, ca, root));
    // The initial set {P3} shares nothing with the only valid policy P1, so the intersection is
    // empty and the chain fails.
    assertEquals("EXTENSIONS", check(explicit(P3), ee1, ca, root));
    // anyPolicy in the CA passes the end entity's policy; inhibitAnyPolicy 0 stops that
    TestCerts any = root.issue("CN=Any", true, policies(ANY));
    // P2 is accepted below the CA only because the CA's anyPolicy node can take any child policy,
    // and P2 is also the single initial policy.
    assertEquals("VALID", check(explicit(P2), any.issue("CN=E4", false, policies(P2)), any, root));
    TestCerts noAny = root.issue("CN=NoAny", true, policies(ANY), ext(Extension.inhibitAnyPolicy, true, new ASN1Integer(0)));
    // inhibitAnyPolicy 0 in the CA stops anyPolicy for the certificates after it, so the end
    // entity's anyPolicy no longer matches and the tree is empty.
    assertEquals("EXTENSIONS", check(explicit(ANY), noAny.issue("CN=E5", false, policies(ANY)), noAny, root));
  }

  @Test
  void policyMappingsAndConstraints() throws Exception {
    TestCerts root = TestCerts.root("CN=R");
    TestCerts ca1 = root.issue("CN=CA1", true, policies(P1));
    // ca2 maps P1 to P2, so the node with valid policy P1 expects P2 in the next certificate. The
    // end entity's P2 matches it, and the valid policy P1 lies in the initial set {P1}.
    TestCerts ca2 = ca1.issue("CN=CA2", true, policies(P1), mapping(P1, P2));
    assertEquals("VALID", check(explicit(P1), ca2.issue("CN=E", false, policies(P2)), ca2, ca1, root));
    // inhibitPolicyMapping 0 in the first CA deletes the mapped policy
    TestCerts inh = root.issue("CN=CA1", true, policies(P1),
      ext(Extension.policyConstraints, true, new PolicyConstraints(null, BigInteger.ZERO)));
    TestCerts inh2 = inh.issue("CN=CA2", true, policies(P1), mapping(P1, P2));
    // With mapping inhibited, the mapping in inh2 deletes the P1 node instead of mapping it, so
    // nothing is left for the end entity's P2.
    assertEquals("EXTENSIONS", check(explicit(P1), inh2.issue("CN=E", false, policies(P2)), inh2, inh, root));
    // mapping to anyPolicy is not allowed
    TestCerts toAny = root.issue("CN=CA3", true, policies(P1), mapping(P1, ANY));
    // The mapping is rejected even with PLAIN, which needs no explicit policy, so the failure
    // comes from the mapping itself and not from an empty tree.
    assertEquals("EXTENSIONS", check(PLAIN, toAny.issue("CN=E", false), toAny, root));
    // requireExplicitPolicy 0 in a CA requires a policy without the user asking for it
    TestCerts req = root.issue("CN=CA4", true, policies(P1),
      ext(Extension.policyConstraints, true, new PolicyConstraints(BigInteger.ZERO, null)));
    // requireExplicitPolicy 0 in the CA makes a valid policy mandatory from the next certificate
    // on; the end entity asserts none, so the tree is empty and the chain fails.
    assertEquals("EXTENSIONS", check(PLAIN, req.issue("CN=E", false), req, root));
    // The same CA with an end entity asserting P1 keeps a node down to depth 2 and passes.
    assertEquals("VALID", check(PLAIN, req.issue("CN=E", false, policies(P1)), req, root));
  }

  @Test
  void nameConstraints() throws Exception {
    TestCerts root = TestCerts.root("CN=R");
    // good permits directory names inside O=Good; bad excludes email addresses in the domain
    // bad.example.
    GeneralSubtree good = new GeneralSubtree(new GeneralName(new X500Name("O=Good")));
    GeneralSubtree bad = new GeneralSubtree(new GeneralName(GeneralName.rfc822Name, "bad.example"));
    TestCerts ca = root.issue("CN=CA", true, ext(Extension.nameConstraints, true,
      new NameConstraints(new GeneralSubtree[] { good }, new GeneralSubtree[] { bad })));
    // The subject O=Good,CN=A begins with the permitted RDN O=Good, so it lies inside the
    // permitted subtree.
    assertEquals("VALID", check(PLAIN, ca.issue("O=Good,CN=A", false), ca, root));
    // O=Evil lies outside every permitted directory subtree.
    assertEquals("EXTENSIONS", check(PLAIN, ca.issue("O=Evil,CN=A", false), ca, root));
    Extension san = ext(Extension.subjectAlternativeName, false,
      new GeneralNames(new GeneralName(GeneralName.rfc822Name, "a@bad.example")));
    // The subject DN is permitted, but the email address in the subject alternative name falls in
    // the excluded domain, so the whole certificate fails.
    assertEquals("EXTENSIONS", check(PLAIN, ca.issue("O=Good,CN=A", false, san), ca, root));
    // switched off in the profile
    ValidationProfile off = new ValidationProfile(false, Collections.singleton(ANY), true, false, false, false, false);
    // Only the last two flags of off differ from explicit(ANY), and the O=Evil subject that failed
    // above is accepted here.
    assertEquals("VALID", check(off, ca.issue("O=Evil,CN=A", false), ca, root));
  }

  @Test
  void unknownCriticalExtensions() throws Exception {
    TestCerts root = TestCerts.root("CN=R");
    ASN1ObjectIdentifier unknown = new ASN1ObjectIdentifier("1.2.3.99");
    TestCerts ca = root.issue("CN=CA", true);
    // A non-critical extension that is not recognised is ignored.
    assertEquals("VALID", check(PLAIN, ca.issue("CN=E", false, ext(unknown, false, new DERSequence())), ca, root));
    // A critical extension that is not recognised fails the chain, whether it is in the end entity
    // here or in a CA below.
    assertEquals("EXTENSIONS", check(PLAIN, ca.issue("CN=E", false, ext(unknown, true, new DERSequence())), ca, root));
    TestCerts critCa = root.issue("CN=CA2", true, ext(unknown, true, new DERSequence()));
    assertEquals("EXTENSIONS", check(PLAIN, critCa.issue("CN=E", false), critCa, root));
  }

  @Test
  void chainingModes() throws Exception {
    java.security.KeyPair kp = TestCerts.keyPair();
    // The root is built by hand to be valid from 900 days ago to 900 days ahead, so its period
    // covers the CA's whole life and only the CA's expiry matters.
    TestCerts root = new TestCerts(kp, TestCerts.make("CN=R", kp, null, kp, true, TestCerts.days(-900), TestCerts.days(900)));
    // the CA has expired, but was valid when it issued the end entity
    TestCerts ca = root.issue("CN=CA", true, TestCerts.days(-800), TestCerts.days(-5));
    TestCerts ee = ca.issue("CN=E", false, TestCerts.days(-100), TestCerts.days(100));
    // The default mode requires every certificate of the chain to be valid at NOW, so the expired
    // CA fails the chain.
    assertEquals("CERTIFICATE EXPIRED", check(PLAIN, ee, ca, root));
    DefaultPKIConfiguration chain = PKIModuleTest.config();
    // In "chain" mode each certificate is judged at its issuer's point in time. The end entity was
    // issued at day -100, inside the CA's period of -800 to -5, so it passes.
    chain.setChainingMode("chain");
    assertEquals("VALID", check(chain, PLAIN, ee, ca, root));
    TestCerts late = ca.issue("CN=Late", false, TestCerts.days(-3), TestCerts.days(100));
    // Late starts at day -3, after the CA ended at day -5, so even in chain mode its issuer was
    // not valid when it was issued.
    assertEquals("CERTIFICATE EXPIRED", check(chain, PLAIN, late, ca, root));
  }

  @Test
  void issuerLinkByAuthorityKeyIdentifier() throws Exception {
    TestCerts root = TestCerts.root("CN=R");
    TestCerts ca = root.issue("CN=CA", true);
    // The authority certificate issuer names the root, because the root is the issuer of ca.
    GeneralNames caIssuer = new GeneralNames(new GeneralName(root.name()));
    // This AKI carries no key identifier, only issuer name and serial. Together they match ca's
    // own certificate, so the link is found through them and the default AKI of make is replaced.
    Extension byName = ext(Extension.authorityKeyIdentifier, false,
      new AuthorityKeyIdentifier(caIssuer, ca.cert.getSerialNumber()));
    assertEquals("VALID", check(PLAIN, ca.issue("CN=E", false, byName), ca, root));
    Extension wrongSerial = ext(Extension.authorityKeyIdentifier, false,
      new AuthorityKeyIdentifier(caIssuer, BigInteger.ONE));
    // Serial 1 is not ca's serial, so the AKI points at a certificate that is not in the chain and
    // linking fails.
    assertEquals("CHAINING", check(PLAIN, ca.issue("CN=E", false, wrongSerial), ca, root));
    Extension empty = ext(Extension.authorityKeyIdentifier, false, new DERSequence());
    // An empty AKI sequence gives nothing to match, and the chain fails on linking.
    assertEquals("CHAINING", check(PLAIN, ca.issue("CN=E", false, empty), ca, root));
  }
}
