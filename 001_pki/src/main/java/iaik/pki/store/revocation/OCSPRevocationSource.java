package iaik.pki.store.revocation;

import iaik.logging.TransactionId;
import iaik.x509.ocsp.BasicOCSPResponse;
import iaik.x509.ocsp.OCSPResponse;
import iaik.x509.ocsp.ReqCert;

/**
 * An OCSP response as revocation source.
 */
public interface OCSPRevocationSource extends RevocationSource {
  OCSPResponse getOCSPResponse();
  BasicOCSPResponse getBasicResponse();
  void setReqCert(ReqCert reqCert);
  void setOCSPResponse(OCSPResponse response, TransactionId transId);
  void setIsSupplemental();
}
