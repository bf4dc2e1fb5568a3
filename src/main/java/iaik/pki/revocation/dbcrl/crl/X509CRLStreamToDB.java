package iaik.pki.revocation.dbcrl.crl;

import iaik.x509.stream.X509CRLStream;

/**
 * A CRL stream whose CRL goes into the database.
 */
public class X509CRLStreamToDB extends X509CRLStream {

  public X509CRLStreamToDB(DBEntrysCRLListener listener) {
    // The listener receives the header, each entry and the end of the parsed CRL.
    super(listener);
  }
}
