package iaik.pki.store.revocation;

import iaik.logging.TransactionId;
import iaik.x509.X509Certificate;
import iaik.x509.ocsp.BasicOCSPResponse;
import iaik.x509.ocsp.OCSPException;
import iaik.x509.ocsp.OCSPResponse;
import iaik.x509.ocsp.ReqCert;
import iaik.x509.ocsp.SingleResponse;

import java.io.IOException;
import java.io.InputStream;
import java.security.PublicKey;
import java.util.Date;

/**
 * An OCSP response for one requested certificate (its ReqCert), and the responder
 * certificate once it is known.
 */
public class OCSPRevocationSource implements RevocationSource {

  protected String uri_;
  protected ReqCert reqCert_;
  protected OCSPResponse response_;
  protected Date downloadTime_;
  protected boolean supplemental_;
  protected X509Certificate issuer_;

  public OCSPRevocationSource(String uri) {
    uri_ = uri;
  }

  public String getType() {
    // This matches the type name on which RevocationFactory and RevocationStore dispatch.
    return "ocsp";
  }

  public String getUri() {
    return uri_;
  }

  public void setUri(String uri) {
    uri_ = uri;
  }

  public Date getDownloadTime() {
    return downloadTime_;
  }

  public void setDownloadTime(Date downloadTime) {
    downloadTime_ = downloadTime;
  }

  public void setReqCert(ReqCert reqCert) {
    reqCert_ = reqCert;
  }

  public OCSPResponse getOCSPResponse() {
    return response_;
  }

  public void setOCSPResponse(OCSPResponse response, TransactionId transId) {
    response_ = response;
  }

  /** reads a DER OCSP response, which must be a successful one with a basic response */
  public void readFrom(InputStream in, TransactionId transId) throws RevocationStoreException {
    try {
      OCSPResponse response = new OCSPResponse(in.readAllBytes());
      // A response without a response body is rejected. On any failure response_ keeps its
      // previous value.
      if (response.getResponse() == null) {
        throw new IOException("not a successful basic response");
      }
      response_ = response;
    } catch (Exception ex) {
      throw new RevocationStoreException("No OCSP response from " + uri_, ex, getClass().getName() + ":1");
    }
  }

  public BasicOCSPResponse getBasicResponse() {
    // Needs response_ to be set; readFrom accepts only responses that carry a response body.
    return (BasicOCSPResponse)response_.getResponse();
  }

  /** the single response for the requested certificate, null if there is none */
  public SingleResponse getSingleResponse() {
    try {
      // Needs the ReqCert to be set; RevocationStore.send sets it after reading. An OCSPException
      // during the lookup counts as no answer.
      return getBasicResponse().getSingleResponse(reqCert_);
    } catch (OCSPException ex) {
      return null;
    }
  }

  public boolean isSupplemental() {
    return supplemental_;
  }

  public void setIsSupplemental() {
    // This is one-way; nothing here clears the flag.
    supplemental_ = true;
  }

  /** the trusted responder certificate, null until known */
  public X509Certificate getIssuer() {
    return issuer_;
  }

  public void setIssuer(X509Certificate issuer) {
    issuer_ = issuer;
  }

  /** whether the response is signed with the given key */
  public boolean verify(PublicKey key) {
    // Checks the signature against this key only; whether the key may be relied on is the caller's
    // matter.
    return getBasicResponse().verify(key);
  }
}
