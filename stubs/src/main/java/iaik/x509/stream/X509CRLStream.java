// Stand-in for the toolkit's streaming CRL parser: reads the whole CRL with the X509CRL stand-in
// (the JDK's parser, so in memory) and hands its header, its entries and the CRL on to a listener.
package iaik.x509.stream;

import iaik.x509.X509CRL;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CRLException;
import java.security.cert.X509CRLEntry;

public class X509CRLStream {
  protected CRLListener listener_;

  public X509CRLStream(CRLListener listener) {
    listener_ = listener;
  }

  public void parse(InputStream in) throws IOException, CRLException {
    X509CRL crl = new X509CRL(in.readAllBytes());
    listener_.headerParsed(crl);
    if (crl.getRevokedCertificates() != null) {
      for (X509CRLEntry entry : crl.getRevokedCertificates()) {
        listener_.entryParsed(entry);
      }
    }
    listener_.crlParsed(crl);
  }
}
