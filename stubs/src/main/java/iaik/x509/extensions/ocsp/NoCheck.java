// Stand-in for the toolkit's OCSP NoCheck extension: only its OID (BouncyCastle's id-pkix-ocsp-nocheck).
package iaik.x509.extensions.ocsp;

import iaik.asn1.ObjectID;

import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;

public class NoCheck {
  public static final ObjectID oid = new ObjectID(OCSPObjectIdentifiers.id_pkix_ocsp_nocheck.getId(), "NoCheck");
}
