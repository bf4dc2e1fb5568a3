package iaik.pki.store.revocation;

import iaik.asn1.structures.Name;
import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.x509.X509Certificate;

import java.io.InputStream;
import java.security.PublicKey;
import java.util.Date;
import java.util.Objects;

/**
 * Base of the CRL sources that keep their CRL outside memory (e.g. in a database): the CRL's
 * issuer, dates and version, which the subclass fills for the certificate to check.
 */
public abstract class CRLRevocationSourceImpl implements CRLRevocationSource {

  protected static Log log_ = LogFactory.getLog("pki");

  protected String type_;
  protected String uri_;
  protected Date downloadTime_;

  /**
   * For example, thisUpdate at midnight and nextUpdate at the next midnight give lifeCycleTime_
   * 86400000.
   */
  protected Date thisUpdate_;
  protected Date nextUpdate_;
  /** nextUpdate - thisUpdate in ms, -1 if there is no next update */
  protected long lifeCycleTime_;
  protected X509Certificate issuerCert_;
  protected Name issuerName_;
  protected int version_;
  protected Date signatureVerificationDate_;

  protected CRLRevocationSourceImpl(String type, String uri) {
    type_ = type;
    uri_ = uri;
  }

  public String getType() {
    return type_;
  }

  public String getUri() {
    return uri_;
  }

  public void setDownloadTime(Date downloadTime) {
    downloadTime_ = downloadTime;
  }

  public Name getIssuerName() {
    return issuerName_;
  }

  /** throws if the CRL was not signed with the key of signCert */
  public abstract void verify(PublicKey pk, X509Certificate signCert) throws RevocationStoreException;

  /** the DER CRL, null if it cannot be read */
  public abstract InputStream getCRL();

  public abstract byte[] toByteArray() throws RevocationStoreException;

  /** equal if of the same type and uri and holding the same issuer's CRL of the same date */
  public boolean equals(Object object) {
    if (!(object instanceof CRLRevocationSourceImpl)) {
      return false;
    }
    CRLRevocationSourceImpl other = (CRLRevocationSourceImpl)object;
    // type_ and uri_ must not be null, or this throws NullPointerException. The issuer name and
    // thisUpdate may be null.
    return type_.equals(other.type_) && uri_.equals(other.uri_)
      && Objects.equals(issuerName_, other.issuerName_) && Objects.equals(thisUpdate_, other.thisUpdate_);
  }

  public int hashCode() {
    // Leaves out the issuer name, which still fits equals because equal sources have equal hashed
    // fields.
    return Objects.hash(type_, uri_, thisUpdate_);
  }
}
