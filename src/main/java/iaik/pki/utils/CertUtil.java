package iaik.pki.utils;

import iaik.asn1.structures.Name;
import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.SubjectKeyIdentifier;

import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.Arrays;
import java.util.Date;

import org.bouncycastle.util.encoders.Hex;

/**
 * Certificate helpers.
 */
public class CertUtil {

  protected static Log log = LogFactory.getLog("pki");

  /** the SHA-1 fingerprint as lower case hex */
  public static String getFingerPrintSHA(X509Certificate cert) {
    return Hex.toHexString(cert.getFingerprintSHA());
  }

  /** true if the issuer's subject name is the child's issuer name */
  public static boolean checkPKIXChainNaming(X509Certificate issuer, X509Certificate child) throws UtilsException {
    // Both names are compared in canonical form. A null subject or issuer name makes
    // getNormalizedName throw a NullPointerException.
    return NameUtils.getNormalizedName((Name)issuer.getSubjectDN())
      .equals(NameUtils.getNormalizedName((Name)child.getIssuerDN()));
  }

  /**
   * Whether issuer issued subject: names (if checkNames), key identifiers where both are present,
   * and the signature. The date is not checked here.
   */
  public static boolean checkIssuer(X509Certificate issuer, X509Certificate subject, boolean checkNames,
      Date date, TransactionId transId) {
    try {
      if (checkNames && !checkPKIXChainNaming(issuer, subject)) {
        return false;
      }
      AuthorityKeyIdentifier aki = (AuthorityKeyIdentifier)subject.getExtension(AuthorityKeyIdentifier.oid);
      SubjectKeyIdentifier ski = (SubjectKeyIdentifier)issuer.getExtension(SubjectKeyIdentifier.oid);
      // The key identifiers reject a pair only when both are present and differ. If either is
      // missing, the signature check alone decides.
      if (aki != null && aki.getKeyIdentifier() != null && ski != null
          && !Arrays.equals(aki.getKeyIdentifier(), ski.get())) {
        return false;
      }
      // This throws on a bad signature. The catch below turns that into false.
      subject.verify(issuer.getPublicKey());
      return true;
    } catch (Exception ex) {
      // Every failure, including a name that can't be normalized, is logged at debug level and
      // returned as false. It is never thrown.
      log.debug(transId, "Issuer check failed: " + ex.getMessage(), null);
      return false;
    }
  }

  /** 0 if the certificate is valid at the date, -1 if it has expired, 1 if it is not yet valid */
  public static int checkValidity(X509Certificate cert, Date date, TransactionId transId) throws UtilsException {
    try {
      cert.checkValidity(date);
      return 0;
    } catch (CertificateExpiredException ex) {
      return -1;
    } catch (CertificateNotYetValidException ex) {
      return 1;
    }
  }
}
