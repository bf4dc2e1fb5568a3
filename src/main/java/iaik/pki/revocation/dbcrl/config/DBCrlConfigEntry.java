package iaik.pki.revocation.dbcrl.config;

import iaik.x509.X509Certificate;

/**
 * A CRL to import into the database: where it is downloaded from (file, http, ldap urls; the
 * additional ones are tried if the first fails) and the certificate of its issuer.
 */
public class DBCrlConfigEntry {

  protected String url_;
  /**
   * May name further download urls, tried in order when the main url fails.
   */
  protected String[] additionalUrls_;
  protected X509Certificate issuerCertificate_;

  public DBCrlConfigEntry(String url, String[] additionalUrls, X509Certificate issuerCertificate) {
    url_ = url;
    // The array is stored as given, so later changes by the caller change this entry.
    additionalUrls_ = additionalUrls;
    issuerCertificate_ = issuerCertificate;
  }

  public String getUrl() {
    return url_;
  }

  public String[] getAdditionalUrls() {
    return additionalUrls_;
  }

  public X509Certificate getIssuerCertificate() {
    return issuerCertificate_;
  }
}
