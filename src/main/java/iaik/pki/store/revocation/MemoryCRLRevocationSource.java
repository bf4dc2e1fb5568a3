/*
 * Holds one CRL in memory for a distribution point uri, either set directly or parsed from a DER
 * stream, and answers issuer name and extension queries from it. The methods that read the CRL
 * need setCRL or readFrom to be called first, and the type is always "crl".
 */
package iaik.pki.store.revocation;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;
import iaik.logging.TransactionId;
import iaik.x509.V3Extension;
import iaik.x509.X509CRL;
import iaik.x509.X509ExtensionInitException;

import java.io.InputStream;
import java.util.Date;

/**
 * A CRL source holding its CRL in memory, e.g. a CRL the caller supplied.
 */
public class MemoryCRLRevocationSource implements CRLRevocationSource {

  protected String uri_;
  protected X509CRL crl_;
  /**
   * Only setIsSupplemental sets this flag, and nothing here clears it.
   */
  protected boolean supplemental_;
  protected Date downloadTime_;

  public MemoryCRLRevocationSource(String uri) {
    uri_ = uri;
  }

  public String getType() {
    return "crl";
  }

  public String getUri() {
    return uri_;
  }

  public X509CRL getCRL() {
    return crl_;
  }

  public void setCRL(X509CRL crl, TransactionId transId) {
    crl_ = crl;
  }

  /** reads a DER CRL */
  public void readFrom(InputStream in, TransactionId transId) throws RevocationStoreException {
    try {
      // The whole stream is read and parsed at once. Any I/O or parse failure becomes a
      // RevocationStoreException, and the CRL held before stays in place.
      crl_ = new X509CRL(in.readAllBytes());
    } catch (Exception ex) {
      throw new RevocationStoreException("Cannot read CRL from " + uri_, ex, getClass().getName() + ":2");
    }
  }

  public Date getDownloadTime() {
    return downloadTime_;
  }

  public void setDownloadTime(Date downloadTime) {
    downloadTime_ = downloadTime;
  }

  public void setIsSupplemental() {
    supplemental_ = true;
  }

  /**
   * Needs a CRL to be set first, and the CRL's issuer DN is cast to Name.
   */
  public Name getIssuerName() {
    return (Name)crl_.getIssuerDN();
  }

  public V3Extension getExtension(ObjectID oid) throws RevocationStoreException {
    try {
      // Only extension parsing errors are wrapped, with the oid named in the message.
      return crl_.getExtension(oid);
    } catch (X509ExtensionInitException ex) {
      throw new RevocationStoreException("Cannot read CRL extension " + oid, ex, getClass().getName() + ":1");
    }
  }
}
