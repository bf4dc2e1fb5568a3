/*
 * Adds the CRL issuer name and extension lookup to a revocation source; failures reading an
 * extension surface as RevocationStoreException.
 */
package iaik.pki.store.revocation;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;
import iaik.x509.V3Extension;

/**
 * A revocation source holding a CRL.
 */
public interface CRLRevocationSource extends RevocationSource {

  Name getIssuerName();

  V3Extension getExtension(ObjectID oid) throws RevocationStoreException;
}
