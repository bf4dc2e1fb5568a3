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
}
