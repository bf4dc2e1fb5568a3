// Stand-in for the PDF library's long-term validation data: the certificates, CRLs and OCSP
// responses of a PDF's document security store (DSS), as PdfSignatureInstance reads them.
package iaik.pdf.parameters;

import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.ocsp.OCSPResponse;

public class PadesLTVParameters {
  private final X509Certificate[] certificates_;
  private final X509CRL[] crls_;
  private final OCSPResponse[] ocspResponses_;

  public PadesLTVParameters(X509Certificate[] certificates, X509CRL[] crls, OCSPResponse[] ocspResponses) {
    certificates_ = certificates;
    crls_ = crls;
    ocspResponses_ = ocspResponses;
  }

  public X509Certificate[] getCertificates() {
    return certificates_;
  }

  public X509CRL[] getCRLs() {
    return crls_;
  }

  public OCSPResponse[] getOCSPResponses() {
    return ocspResponses_;
  }
}
