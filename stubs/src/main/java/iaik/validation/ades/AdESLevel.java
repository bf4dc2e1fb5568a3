// Stand-in base of the AdES level library's baseline level checks (B-B, B-T, B-LT, B-LTA): each
// format's check says what a level adds; this base walks the levels up to the target, validates
// certificates with the project's PKI module (or takes the caller's results) and checks that
// long-term validation data covers the chains.
package iaik.validation.ades;

import iaik.pki.PKIException;
import iaik.pki.PKIFactory;
import iaik.pki.PKIResult;
import iaik.pki.pathvalidation.ValidationResultValid;
import iaik.validation.exception.CPXLevelValidationException;
import iaik.validation.results.AdESLevelValidationResult;
import iaik.validation.results.LevelPKIResultWrapper;
import iaik.validation.results.PKIResultsContainer;
import iaik.validation.utils.ValidationSettings;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.ocsp.BasicOCSPResponse;
import iaik.x509.ocsp.CertID;
import iaik.x509.ocsp.OCSPResponse;
import iaik.x509.ocsp.SingleResponse;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public abstract class AdESLevel {
  public static final String[] LEVELS = { "B-B", "B-T", "B-LT", "B-LTA" };

  protected final ValidationSettings settings_;
  protected final String targetLevel_;
  private final int target_;
  protected final PKIResultsContainer pkiResults_ = new PKIResultsContainer();
  /** cleared when a signature or time-stamp check of the crypto check fails */
  protected boolean cryptoValid_ = true;

  protected AdESLevel(ValidationSettings settings, String targetLevel) throws CPXLevelValidationException {
    target_ = Arrays.asList(LEVELS).indexOf(targetLevel);
    if (target_ < 0) {
      throw new CPXLevelValidationException("Unknown level " + targetLevel, null);
    }
    settings_ = settings;
    targetLevel_ = targetLevel;
  }

  /** null if the signature has what LEVELS[level] adds to the level below, else what it lacks */
  protected abstract String check(int level) throws CPXLevelValidationException;

  public AdESLevelValidationResult validate() throws CPXLevelValidationException {
    String failure = null;
    int level = 0;
    while (level <= target_ && (failure = check(level)) == null) {
      level++;
    }
    AdESLevelValidationResult result = new AdESLevelValidationResult(targetLevel_, pkiResults_);
    result.setLevelFound(level == 0 ? null : LEVELS[level - 1]);
    result.setResultCode(failure == null ? AdESLevelValidationResult.PASSED : AdESLevelValidationResult.FAILED);
    result.setMessage(failure);
    result.setCrypoValidationResult(cryptoValid_);
    return result;
  }

  /** the certificate's PKI result, the caller's if it has one, else validated at the date */
  protected PKIResult validate(X509Certificate cert, boolean signer, Date date, X509Certificate[] certs,
      X509CRL[] crls, OCSPResponse[] ocsps) throws CPXLevelValidationException {
    LevelPKIResultWrapper result = pkiResults_.getPKIResult(cert);
    if (result == null) {
      PKIResult given = settings_.getAlreadyValidated().get(cert);
      try {
        result = new LevelPKIResultWrapper(given != null ? given : PKIFactory.getInstance()
          .getPKIModule(settings_.getPKIProfile()).validateCertificate(date, cert, certs, crls, ocsps, false, null, null),
          given != null);
      } catch (PKIException e) {
        throw new CPXLevelValidationException("Certificate validation failed: " + e.getMessage(), e);
      }
    }
    pkiResults_.addPKIResult(cert, result, signer);
    return result.getPkiResult();
  }

  /**
   * null if each validated certificate's chain, up to but without the trust anchor (or the
   * certificate alone if it has no valid chain), is among the certificates and has revocation data.
   */
  protected String missingValidationData(List validated, X509Certificate[] certs, X509CRL[] crls,
      OCSPResponse[] ocsps) {
    for (Iterator it = validated.iterator(); it.hasNext(); ) {
      X509Certificate cert = (X509Certificate)it.next();
      PKIResult r = pkiResults_.getPKIResult(cert).getPkiResult();
      List chain = r.isCertificateValid() ? ((ValidationResultValid)r.getValidationResult()).getCertificateChain()
        : Collections.singletonList(cert);
      for (int i = 0; i < Math.max(1, chain.size() - 1); i++) {
        X509Certificate c = (X509Certificate)chain.get(i);
        if (!Arrays.asList(certs).contains(c)) {
          return "No certificate value for " + c.getSubjectDN();
        }
        if (!hasRevocationData(c, crls, ocsps)) {
          return "No revocation value for " + c.getSubjectDN();
        }
      }
    }
    return null;
  }

  /** a CRL of the certificate's issuer or an OCSP response naming its serial number */
  private static boolean hasRevocationData(X509Certificate cert, X509CRL[] crls, OCSPResponse[] ocsps) {
    for (int i = 0; i < crls.length; i++) {
      if (crls[i].getIssuerX500Principal().equals(cert.getIssuerX500Principal())) {
        return true;
      }
    }
    for (int i = 0; i < ocsps.length; i++) {
      if (ocsps[i].getResponse() instanceof BasicOCSPResponse) {
        SingleResponse[] responses = ((BasicOCSPResponse)ocsps[i].getResponse()).getSingleResponses();
        for (int j = 0; j < responses.length; j++) {
          Object id = responses[j].getReqCert().getReqCert();
          if (id instanceof CertID && ((CertID)id).getSerialNumber().equals(cert.getSerialNumber())) {
            return true;
          }
        }
      }
    }
    return false;
  }
}
