package iaik.pki.store.certinfo;

import iaik.asn1.structures.Name;
import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.PKIException;
import iaik.pki.store.certstore.CertStore;
import iaik.pki.store.certstore.selector.X509CertSelector;
import iaik.pki.utils.NameUtils;
import iaik.x509.X509Certificate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Looks up certificates in a list of cert stores and wraps them into CertInfos.
 */
public class CertInfoStore {

  protected static Log log = LogFactory.getLog("pki");

  protected List certStores_ = new ArrayList();

  CertInfoStore(CertStore[] certStores) {
    // Stores are searched in array order. The array is copied, so later changes to it have no
    // effect here.
    for (int i = 0; i < certStores.length; i++) {
      certStores_.add(certStores[i]);
    }
  }

  /** @param add if the certificate is also put into the first writeable store */
  public CertInfo createCertInfo(X509Certificate cert, boolean add, TransactionId transId)
      throws CertInfoStoreException {
    // Only the first writeable store gets the certificate. With no writeable store, nothing is
    // stored and no error is raised.
    if (add) {
      for (Iterator it = certStores_.iterator(); it.hasNext();) {
        CertStore store = (CertStore)it.next();
        if (!store.isReadOnly()) {
          try {
            store.addCertificate(cert, transId);
          } catch (PKIException ex) {
            // A failing add throws at once and does not fall back to the next writeable store.
            throw new CertInfoStoreException("Cannot add certificate to store.", ex, getClass().getName() + ":1");
          }
          break;
        }
      }
    }
    return new CertInfo(cert, this);
  }

  /** the CertInfo in the role of an issuer in a path, with the given link status */
  public CertInfo createCertIssuer(CertInfo certInfo, int status, TransactionId transId) {
    // Shares certInfo's certificate object rather than copying it.
    return new CertIssuer(certInfo.certificate_, this, status);
  }

  public Collection getCertStores(TransactionId transId) {
    // Returns a copy, so callers cannot change the search order.
    return new ArrayList(certStores_);
  }

  public void addCertStore(CertStore store, TransactionId transId) {
    // A store already listed is not added again and keeps its place in the order.
    if (!certStores_.contains(store)) {
      certStores_.add(store);
    }
  }

  public boolean hasWriteableCertStore(TransactionId transId) {
    for (Iterator it = certStores_.iterator(); it.hasNext();) {
      if (!((CertStore)it.next()).isReadOnly()) {
        return true;
      }
    }
    return false;
  }

  /** the certificates in all stores with the selector's subject name */
  public X509Certificate[] getCertificates(X509CertSelector selector, TransactionId transId) throws PKIException {
    // LinkedHashSet drops a certificate found in several stores and keeps the order in which
    // certificates were first found.
    Set certs = new LinkedHashSet();
    String key = NameUtils.getNormalizedName(selector.getSubjectDN());
    for (Iterator it = certStores_.iterator(); it.hasNext();) {
      certs.addAll(((CertStore)it.next()).getCertificatesBySubjectDN(key, transId));
    }
    return (X509Certificate[])certs.toArray(new X509Certificate[certs.size()]);
  }

  /**
   * The certificates with the given subject name.
   * @param allStores if all stores are searched, else the first store holding one
   */
  public CertInfo[] getCertInfoBySubjectDN(Name subject, boolean allStores, TransactionId transId) {
    Set certs = new LinkedHashSet();
    try {
      String key = NameUtils.getNormalizedName(subject);
      // Without allStores, the loop stops after the first store that returned a certificate.
      for (Iterator it = certStores_.iterator(); it.hasNext() && (allStores || certs.isEmpty());) {
        certs.addAll(((CertStore)it.next()).getCertificatesBySubjectDN(key, transId));
      }
    } catch (PKIException ex) {
      // A failed search is only logged. Certificates found before the failure are still returned.
      log.warn(transId, "Cannot search cert stores for " + subject, ex);
    }
    CertInfo[] infos = new CertInfo[certs.size()];
    Iterator it = certs.iterator();
    for (int i = 0; i < infos.length; i++) {
      infos[i] = new CertInfo((X509Certificate)it.next(), this);
    }
    return infos;
  }
}
