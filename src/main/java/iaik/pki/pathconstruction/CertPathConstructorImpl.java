/*
 * Builds certification paths by a depth-first search from the subject toward any certificate the
 * trust store trusts at the date. constructCertPath seeds one shared chain list with the subject.
 * extend finds issuer candidates by issuer DN, first in the trust store and then in the subject's
 * CertInfoStore, filters them, and recurses on each survivor, appending a CertIssuer before the
 * call and removing it after. Issuers are downloaded through AIA only when no local candidate
 * survives the filter. Unless all paths are requested, the search stops after the first complete
 * path.
 */
package iaik.pki.pathconstruction;

import iaik.asn1.structures.Name;
import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.PKIException;
import iaik.pki.certretriever.CrlIssuerFinder;
import iaik.pki.store.certinfo.CertInfo;
import iaik.pki.store.certinfo.CertInfoStore;
import iaik.pki.store.truststore.TrustStore;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.AuthorityInfoAccess;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.SubjectKeyIdentifier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Builds paths depth first: issuer candidates are the certificates whose subject is the issuer
 * name (trust store first, then the cert stores, then AIA caIssuers if allowed and nothing else
 * is found), with matching key identifiers and, given a date, valid at it. A path ends at a
 * trusted certificate.
 */
public class CertPathConstructorImpl implements CertPathConstructor {

  protected static Log log = LogFactory.getLog("pki");

  public ConstructionResult constructCertPath(ConstructionParameters params, TransactionId transId)
      throws PKIException {
    List paths = new ArrayList();
    List chain = new ArrayList();
    chain.add(params.getSubject());
    extend(params, chain, new ArrayList(), paths, transId);
    log.debug(transId, paths.size() + " paths constructed", null);
    return new ConstructionResult(paths);
  }

  protected void extend(ConstructionParameters params, List chain, List errors, List paths,
      TransactionId transId) throws PKIException {
    // The last element of the chain is the certificate being extended.
    X509Certificate cert = ((CertInfo)chain.get(chain.size() - 1)).getCertificate(transId);
    TrustStore trustStore = params.getTrustStore();
    // A trusted certificate ends the path and is never extended further. The chain and errors are
    // copied because both lists keep changing during the search.
    if (trustStore.isCertificateTrusted(cert, params.getDate(), transId).isCertificateTrusted()) {
      paths.add(new CertPath(new ArrayList(chain), new ArrayList(errors)));
      return;
    }
    Name issuerName = (Name)cert.getIssuerDN();
    CertInfoStore store = params.getSubject().getCertInfoStore();
    // The LinkedHashSet puts trust store certificates first and drops a stored certificate equal
    // to one already present.
    Set candidates = new LinkedHashSet(trustStore.getTrustedCertificatesBySubjectDN(issuerName, transId));
    CertInfo[] stored = store.getCertInfoBySubjectDN(issuerName, true, transId);
    for (int i = 0; i < stored.length; i++) {
      candidates.add(stored[i].getCertificate(transId));
    }
    // Marks the errors that existed before this branch, so the ones added below can be dropped
    // afterwards.
    int errorCount = errors.size();
    List issuers = filter(candidates, chain, cert, params, transId);
    // Downloads only when AIA is allowed, checkRevocation is non-zero and nothing local survived
    // the filter; download errors are added to the errors list.
    if (params.useAuthorityInfoAccess() && params.getCheckRevocation() != 0 && issuers.isEmpty()) {
      try {
        AuthorityInfoAccess aia = (AuthorityInfoAccess)cert.getExtension(AuthorityInfoAccess.oid);
        issuers = filter(CrlIssuerFinder.getInstance().getCertificates(aia, errors, transId), chain, cert, params, transId);
      } catch (X509ExtensionInitException ex) {
        errors.add(ex);
      }
    }
    for (Iterator it = issuers.iterator(); it.hasNext();) {
      // paths is shared by the whole recursion, so a path found in any earlier branch also stops
      // this loop.
      if (!params.getAllPaths() && !paths.isEmpty()) {
        break;
      }
      CertInfo issuer = store.createCertInfo((X509Certificate)it.next(), false, transId);
      chain.add(store.createCertIssuer(issuer, 0, transId));
      extend(params, chain, errors, paths, transId);
      // Removing the issuer restores the chain before the next candidate is tried.
      chain.remove(chain.size() - 1);
    }
    // errors met on this branch belong to the paths found through it only
    errors.subList(errorCount, errors.size()).clear();
  }

  // the candidates not yet in the chain, with fitting key identifiers and valid at the date
  protected List filter(Set candidates, List chain, X509Certificate cert, ConstructionParameters params,
      TransactionId transId) throws PKIException {
    List ret = new ArrayList();
    byte[] keyId = null;
    try {
      // If the authority key identifier cannot be read, keyId stays null and no key identifier
      // check is made.
      AuthorityKeyIdentifier aki = (AuthorityKeyIdentifier)cert.getExtension(AuthorityKeyIdentifier.oid);
      keyId = aki == null ? null : aki.getKeyIdentifier();
    } catch (X509ExtensionInitException ex) {
      log.debug(transId, "Cannot read authority key identifier", ex);
    }
    candidates:
    for (Iterator it = candidates.iterator(); it.hasNext();) {
      X509Certificate candidate = (X509Certificate)it.next();
      // Skips a candidate already in the chain, which stops loops: if A is issued by B and B by A,
      // B is not tried again once the search is back at A.
      for (Iterator c = chain.iterator(); c.hasNext();) {
        if (((CertInfo)c.next()).getCertificate(transId).equals(candidate)) {
          continue candidates;
        }
      }
      try {
        SubjectKeyIdentifier ski = (SubjectKeyIdentifier)candidate.getExtension(SubjectKeyIdentifier.oid);
        // A candidate is dropped only when both key identifiers are present and differ; if either
        // is missing, it is kept.
        if (keyId != null && ski != null && !Arrays.equals(keyId, ski.get())) {
          continue;
        }
        // With no date, the validity check is skipped; checkValidity throws for an expired or
        // not-yet-valid candidate.
        if (params.getDate() != null) {
          candidate.checkValidity(params.getDate());
        }
        ret.add(candidate);
      } catch (Exception ex) {
        log.debug(transId, "Issuer candidate " + candidate.getSubjectDN() + " dropped: " + ex.getMessage(), null);
      }
    }
    return ret;
  }
}
