// Stand-in for the AdES validation library's view of one signature, which each signature format
// (CMS, PDF, XML) implements: what the validation reads from the signature.
package iaik.esi.sva.validation;

import iaik.esi.sva.SVAConstants;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.ocsp.OCSPResponse;

import java.util.List;

public interface SignatureWrapper {
  /** null if the signature's certificate is not found */
  X509Certificate getSignerCertificate();

  /** whether the signed reference to the signing certificate matches it; null if there is none */
  Boolean referencesSignerCertificate();

  /** null if the signature value verified, else why not */
  SVAConstants.SubStatus getCryptoFailure();

  /** the certificates, CRLs and OCSP responses the signature carries */
  X509Certificate[] getCertificates();

  X509CRL[] getCRLs();

  OCSPResponse[] getOCSPResponses();

  /** TimeStamps over the signature value */
  List getSignatureTimeStamps();

  /** TimeStamps over the signature and its validation data */
  List getArchiveTimeStamps();
}
