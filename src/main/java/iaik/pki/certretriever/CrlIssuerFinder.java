/*
 * Downloads issuer certificates from the caIssuers URIs in an AuthorityInfoAccess extension; path
 * construction calls it when no local issuer fits. Each URI is opened with a connect and read
 * timeout, and every certificate the JDK X.509 CertificateFactory parses from the response is
 * converted to an iaik certificate. A location that fails is logged, recorded when an error list
 * is given, and skipped, so the remaining locations are still tried.
 */
package iaik.pki.certretriever;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.AccessDescription;
import iaik.asn1.structures.GeneralName;
import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.utils.Util;
import iaik.x509.extensions.AuthorityInfoAccess;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.CertificateFactory;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Fetches the certificates named by the caIssuers locations of an AuthorityInfoAccess extension
 * (a DER or PEM certificate, or a PKCS#7 certs-only bundle).
 */
public class CrlIssuerFinder {

  protected static Log log = LogFactory.getLog("pki");
  protected static CrlIssuerFinder instance_ = new CrlIssuerFinder();

  /**
   * 60000 ms, that is 60 seconds, used for both the connect timeout and the read timeout.
   */
  protected int timeout_ = 60000;

  public static CrlIssuerFinder getInstance() {
    return instance_;
  }

  public Set getCertificates(AuthorityInfoAccess aia, TransactionId transId) {
    return getCertificates(aia, null, transId);
  }

  /**
   * @param errors collects the exception of each location that failed, may be null
   * @return the iaik certificates found, empty if none
   */
  public Set getCertificates(AuthorityInfoAccess aia, List errors, TransactionId transId) {
    // Insertion order follows the order of the locations, and a certificate returned by two
    // locations is kept once.
    Set certs = new LinkedHashSet();
    // A certificate without the extension yields an empty set, not null.
    if (aia == null) {
      return certs;
    }
    for (Enumeration en = aia.getAccessDescriptions(); en.hasMoreElements();) {
      AccessDescription ad = (AccessDescription)en.nextElement();
      GeneralName location = ad.getAccessLocation();
      // Skips other access methods, such as OCSP, and any location that is not a URI, such as a
      // directory name.
      if (!ad.getAccessMethod().equals(ObjectID.caIssuers)
          || location.getType() != GeneralName.uniformResourceIdentifier) {
        continue;
      }
      String uri = (String)location.getName();
      try {
        URLConnection con = new URL(uri).openConnection();
        con.setConnectTimeout(timeout_);
        con.setReadTimeout(timeout_);
        try (InputStream in = con.getInputStream()) {
          // generateCertificates reads both a single certificate and a bundle of several.
          for (Iterator it = CertificateFactory.getInstance("X.509").generateCertificates(in).iterator(); it.hasNext();) {
            certs.add(Util.convertCertificate((java.security.cert.X509Certificate)it.next()));
          }
        }
        log.debug(transId, "Fetched issuer certificates from " + uri, null);
      } catch (Exception ex) {
        log.info(transId, "Cannot fetch issuer certificates from " + uri + ": " + ex, null);
        if (errors != null) {
          errors.add(ex);
        }
      }
    }
    return certs;
  }
}
