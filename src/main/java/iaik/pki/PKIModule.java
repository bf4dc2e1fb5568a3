/*
 * Validates an end-entity certificate or a given certificate chain against the PKIProfile the
 * module was made for. Two overloads take one end-entity certificate plus optional extra
 * certificates; two take a whole chain. The longer form of each pair also accepts CRLs and OCSP
 * responses.
 */
package iaik.pki;

import iaik.logging.TransactionId;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.ocsp.OCSPResponse;

import java.util.Date;

/**
 * Validates certificates and certificate chains: path construction, path validation and
 * (optionally) revocation checking. Obtained from {@link PKIFactory#getPKIModule}.
 */
public interface PKIModule {

  /**
   * Full end-entity form: extra certificates, CRLs, OCSP responses, the
   * supplementalRevocationCheckingDataOnly flag and the required key usage.
   */
  PKIResult validateCertificate(Date referenceDate, X509Certificate endEntityCert,
    X509Certificate[] additionalCertificates, X509CRL[] additionalCrls,
    OCSPResponse[] otherOcspResponses, boolean supplementalRevocationCheckingDataOnly,
    boolean[] requiredKeyUsage, TransactionId transId) throws PKIException;

  /**
   * Short end-entity form, with no CRL or OCSP arguments; VerifyExample calls it with the current
   * date and a null key usage.
   */
  PKIResult validateCertificate(Date referenceDate, X509Certificate endEntityCertificate,
    X509Certificate[] additionalCertificates, boolean[] keyUsage, TransactionId transId)
    throws PKIException;

  /**
   * Chain form without extra certificates or revocation data.
   */
  PKIResult validateCertificateChain(Date referenceDate, boolean haveTrustedRoot,
    X509Certificate[] certificateChain, boolean[] requiredKeyUsage, TransactionId transId)
    throws PKIException;

  /**
   * Chain form with the same extra data as the full end-entity form.
   */
  PKIResult validateCertificateChain(Date referenceDate, boolean haveTrustedRoot,
    X509Certificate[] certificateChain, X509Certificate[] additionalCertificates,
    X509CRL[] additionalCrls, OCSPResponse[] otherOcspResponses,
    boolean supplementalRevocationCheckingDataOnly, boolean[] requiredKeyUsage,
    TransactionId transId) throws PKIException;
}
