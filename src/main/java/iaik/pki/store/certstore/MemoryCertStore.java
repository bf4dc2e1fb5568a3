/*
 * Keeps certificates in memory, grouped by normalized subject name. addCertificate files each
 * certificate under the name NameUtils derives, and getCertificatesBySubjectDN looks up that same
 * key, so callers must pass names normalized the same way. Both methods lock the store, and the id
 * and read-only status come from the parameters.
 */
package iaik.pki.store.certstore;

import iaik.asn1.structures.Name;
import iaik.logging.TransactionId;
import iaik.pki.utils.NameUtils;
import iaik.pki.utils.UtilsException;
import iaik.x509.X509Certificate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A cert store held in memory, indexed by normalized subject name.
 */
class MemoryCertStore implements CertStore {

  protected CertStoreParameters parameters_;
  /**
   * Maps a normalized subject name to a LinkedHashSet of certificates, so an equal certificate
   * added twice is kept once and results come back in insertion order.
   */
  protected Map certsBySubject_ = new HashMap();

  MemoryCertStore(CertStoreParameters parameters) {
    parameters_ = parameters;
  }

  public String getId() {
    return parameters_.getId();
  }

  public boolean isReadOnly() {
    return parameters_.isReadOnly();
  }

  public synchronized void addCertificate(X509Certificate cert, TransactionId transId) throws CertStoreException {
    // The check comes before any work, so this method never changes a read-only store.
    if (isReadOnly()) {
      throw new CertStoreException("Cert store " + getId() + " is read only.", null, getClass().getName() + ":1");
    }
    try {
      String key = NameUtils.getNormalizedName((Name)cert.getSubjectDN());
      ((Set)certsBySubject_.computeIfAbsent(key, k -> new LinkedHashSet())).add(cert);
    } catch (UtilsException ex) {
      // A subject name that cannot be normalized is reported as a store error that keeps the
      // cause.
      throw new CertStoreException("Cannot store certificate.", ex, getClass().getName() + ":2");
    }
  }

  public synchronized Collection getCertificatesBySubjectDN(String normalizedName, TransactionId transId) {
    Set certs = (Set)certsBySubject_.get(normalizedName);
    // The result is a new list copied under the lock. An unknown name gives an empty list rather
    // than null, and changes to the result leave the store untouched.
    return certs == null ? new ArrayList() : new ArrayList(certs);
  }
}
