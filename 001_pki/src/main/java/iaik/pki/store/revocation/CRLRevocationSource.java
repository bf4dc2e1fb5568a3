package iaik.pki.store.revocation;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;
import iaik.x509.V3Extension;

/**
 * A CRL as revocation source.
 */
public interface CRLRevocationSource extends RevocationSource {
  Name getIssuerName();
  V3Extension getExtension(ObjectID oid) throws RevocationStoreException;
}
