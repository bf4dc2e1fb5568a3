// Stand-in for the toolkit's CRL stream listener: X509CRLStream tells it of a CRL's header, each
// revoked entry in order, and at the end the whole CRL, whose signature it may check.
package iaik.x509.stream;

import iaik.x509.X509CRL;

import java.security.cert.CRLException;
import java.security.cert.X509CRLEntry;

public interface CRLListener {
  void headerParsed(X509CRL crl) throws CRLException;
  void entryParsed(X509CRLEntry entry) throws CRLException;
  void crlParsed(X509CRL crl) throws CRLException;
}
