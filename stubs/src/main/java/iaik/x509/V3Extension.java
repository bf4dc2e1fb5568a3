// Stand-in for the toolkit's V3Extension; parses the extension value with BouncyCastle and
// builds the class registered for its OID (an opaque V3Extension for any other OID).
package iaik.x509;

import iaik.asn1.ObjectID;
import iaik.x509.extensions.*;
import iaik.x509.ocsp.extensions.commonpki.CertHash;

import java.util.Map;
import java.util.function.Function;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;

public class V3Extension {
  // in a holder class, so that loading an extension class first does not see its own oid unset
  private static class Types {
  static final Map<String, Function<ASN1Primitive, V3Extension>> TYPES = Map.ofEntries(
    Map.entry(AuthorityKeyIdentifier.oid.getID(), AuthorityKeyIdentifier::new),
    Map.entry(SubjectKeyIdentifier.oid.getID(), SubjectKeyIdentifier::new),
    Map.entry(BasicConstraints.oid.getID(), BasicConstraints::new),
    Map.entry(KeyUsage.oid.getID(), KeyUsage::new),
    Map.entry(ExtendedKeyUsage.oid.getID(), ExtendedKeyUsage::new),
    Map.entry(AuthorityInfoAccess.oid.getID(), AuthorityInfoAccess::new),
    Map.entry(CRLDistributionPoints.oid.getID(), CRLDistributionPoints::new),
    Map.entry(IssuingDistributionPoint.oid.getID(), IssuingDistributionPoint::new),
    Map.entry(CertificatePolicies.oid.getID(), CertificatePolicies::new),
    Map.entry(PolicyMappings.oid.getID(), PolicyMappings::new),
    Map.entry(PolicyConstraints.oid.getID(), PolicyConstraints::new),
    Map.entry(InhibitAnyPolicy.oid.getID(), InhibitAnyPolicy::new),
    Map.entry(NameConstraints.oid.getID(), NameConstraints::new),
    Map.entry(SubjectAltName.oid.getID(), SubjectAltName::new),
    Map.entry(CertHash.oid.getID(), CertHash::new));
  }

  protected ObjectID objectID;
  protected boolean critical;
  protected ASN1Primitive value;

  protected V3Extension(ASN1Primitive value) {
    this.value = value;
  }

  // builds the extension from the DER of its extnValue content
  public static V3Extension create(String oid, byte[] extnValue, boolean critical)
      throws X509ExtensionInitException {
    try {
      ASN1Primitive value = ASN1Primitive.fromByteArray(extnValue);
      Function<ASN1Primitive, V3Extension> type = Types.TYPES.get(oid);
      V3Extension ext = type == null ? new V3Extension(value) : type.apply(value);
      ext.objectID = new ObjectID(oid);
      ext.critical = critical;
      return ext;
    } catch (Exception ex) {
      throw new X509ExtensionInitException("Cannot parse extension " + oid + ": " + ex.getMessage(), ex);
    }
  }

  // the extension from a DER extension value as returned by getExtensionValue(), or null
  public static V3Extension create(String oid, byte[] octetString, java.util.Set critOids)
      throws X509ExtensionInitException {
    if (octetString == null) {
      return null;
    }
    return create(oid, ASN1OctetString.getInstance(octetString).getOctets(),
      critOids != null && critOids.contains(oid));
  }

  public ObjectID getObjectID() {
    return objectID;
  }

  public boolean isCritical() {
    return critical;
  }
}
