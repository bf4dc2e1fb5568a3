// Stand-in for the toolkit's Util class; certificate conversion hands on to the JDK CertificateFactory,
// stream reading to InputStream.readAllBytes.
package iaik.utils;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;

public class Util {
  // returns an iaik certificate unchanged, otherwise re-parses the encoding
  public static iaik.x509.X509Certificate convertCertificate(java.security.cert.X509Certificate cert)
      throws CertificateException {
    if (cert == null || cert instanceof iaik.x509.X509Certificate) {
      return (iaik.x509.X509Certificate)cert;
    }
    try {
      return new iaik.x509.X509Certificate(cert.getEncoded());
    } catch (CertificateEncodingException ex) {
      throw new CertificateException(ex);
    }
  }

  // the rest of the stream
  public static byte[] readStream(InputStream is) throws IOException {
    return is.readAllBytes();
  }

  public static iaik.x509.X509Certificate[] convertCertificateChain(java.security.cert.X509Certificate[] certs)
      throws CertificateException {
    iaik.x509.X509Certificate[] converted = new iaik.x509.X509Certificate[certs.length];
    for (int i = 0; i < certs.length; i++) {
      converted[i] = convertCertificate(certs[i]);
    }
    return converted;
  }

  /**
   * Orders the certificates into one chain by their names, the end entity first (last if
   * reverse); null if they don't form exactly one chain.
   */
  public static iaik.x509.X509Certificate[] arrangeCertificateChain(iaik.x509.X509Certificate[] certs, boolean reverse) {
    iaik.x509.X509Certificate[] chain = new iaik.x509.X509Certificate[certs.length];
    // the end entity issues none of the others
    for (int i = 0; i < certs.length; i++) {
      boolean issuer = false;
      for (int j = 0; j < certs.length; j++) {
        issuer |= j != i && issues(certs[i], certs[j]);
      }
      if (!issuer) {
        if (chain[0] != null) {
          return null;
        }
        chain[0] = certs[i];
      }
    }
    if (chain[0] == null) {
      return null;
    }
    for (int n = 1; n < chain.length; n++) {
      for (int j = 0; j < certs.length && chain[n] == null; j++) {
        if (certs[j] != chain[n - 1] && issues(certs[j], chain[n - 1])) {
          chain[n] = certs[j];
        }
      }
      if (chain[n] == null) {
        return null;
      }
    }
    if (reverse) {
      java.util.Collections.reverse(java.util.Arrays.asList(chain));
    }
    return chain;
  }

  private static boolean issues(java.security.cert.X509Certificate issuer, java.security.cert.X509Certificate subject) {
    return issuer.getSubjectX500Principal().equals(subject.getIssuerX500Principal());
  }
}
