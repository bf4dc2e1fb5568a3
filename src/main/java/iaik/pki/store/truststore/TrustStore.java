package iaik.pki.store.truststore;

import iaik.asn1.structures.Name;
import iaik.logging.TransactionId;
import iaik.pki.pathvalidation.TrustResultImpl;
import iaik.pki.revocation.TrustResult;
import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.utils.NameUtils;
import iaik.pki.utils.UtilsException;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * The trust anchors of a TrustStoreProfile.
 */
public class TrustStore {

  /**
   * The anchors are held as iaik certificates, so that contains in isCertificateTrusted compares
   * objects of the same class the callers pass in.
   */
  protected List trusted_ = new ArrayList();

  TrustStore(TrustStoreProfile profile) throws CertStoreException {
    java.security.cert.X509Certificate[] certs = profile.getTrustedCertificates();
    try {
      for (int i = 0; i < certs.length; i++) {
        trusted_.add(Util.convertCertificate(certs[i]));
      }
    } catch (java.security.cert.CertificateException ex) {
      // One unreadable certificate fails the whole store. No partial store is built.
      throw new CertStoreException("Cannot read trusted certificate.", ex, getClass().getName() + ":1");
    }
  }

  /**
   * Whether the certificate is a trust anchor. Its validity at the date is not required: an
   * anchor out of its validity period is accepted by the path validation with a warning.
   */
  public TrustResult isCertificateTrusted(X509Certificate cert, Date date, TransactionId transId) {
    // This is a membership test only. The date and the transaction id are not used here.
    boolean trusted = trusted_.contains(cert);
    return new TrustResultImpl(trusted, trusted ? cert.getPublicKey() : null);
  }

  /** the trust anchors with the given subject name */
  public Collection getTrustedCertificatesBySubjectDN(Name subject, TransactionId transId) throws UtilsException {
    // Both sides go through the same canonical form, so different encodings of one name match. If
    // nothing matches, the result is an empty list.
    String key = NameUtils.getNormalizedName(subject);
    List certs = new ArrayList();
    for (Iterator it = trusted_.iterator(); it.hasNext();) {
      X509Certificate next = (X509Certificate)it.next();
      if (NameUtils.getNormalizedName((Name)next.getSubjectDN()).equals(key)) {
        certs.add(next);
      }
    }
    return certs;
  }
}
