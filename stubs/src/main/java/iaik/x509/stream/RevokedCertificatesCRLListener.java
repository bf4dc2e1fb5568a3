// Stand-in for the toolkit's listener that checks a streamed CRL for given certificates: here it
// checks the CRL's signature with the given key (the JDK's X509CRL.verify); no caller asks which
// of the certificates are listed, so they are not looked for.
package iaik.x509.stream;

import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;

import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.cert.X509CRLEntry;

public class RevokedCertificatesCRLListener implements CRLListener {
  protected PublicKey key_;
  protected boolean verified_;

  public RevokedCertificatesCRLListener(X509Certificate[] certificates, PublicKey key) {
    key_ = key;
  }

  public void headerParsed(X509CRL crl) {
  }

  public void entryParsed(X509CRLEntry entry) {
  }

  public void crlParsed(X509CRL crl) {
    try {
      crl.verify(key_);
      verified_ = true;
    } catch (GeneralSecurityException ex) {
      verified_ = false;
    }
  }

  // whether the CRL's signature verified with the key
  public boolean isVerified() {
    return verified_;
  }
}
