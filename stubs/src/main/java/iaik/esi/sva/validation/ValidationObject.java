// Stand-in for the AdES validation library's ValidationObject: validates one signature after
// EN 319 102-1 with the project's PKI module. BASIC checks the signing certificate reference, the
// signature value result and the signer's certificate; ADEST adds signature time-stamps (the
// earliest valid one is the best signature time); LONG_TERM adds archive time-stamps.
package iaik.esi.sva.validation;

import iaik.esi.sva.SVAConstants.Status;
import iaik.esi.sva.SVAConstants.SubStatus;
import iaik.esi.sva.exception.ValidationException;
import iaik.esi.sva.util.TimeStrategy;
import iaik.pki.PKIException;
import iaik.pki.PKIFactory;
import iaik.pki.PKIProfile;
import iaik.pki.PKIResult;
import iaik.pki.pathvalidation.ChainValidationResult;
import iaik.pki.pathvalidation.ValidationResult;
import iaik.pki.pathvalidation.ValidationResultInvalid;
import iaik.pki.revocation.RevokedRevocationStatus;
import iaik.x509.X509Certificate;

import java.util.Date;
import java.util.Iterator;

public class ValidationObject {
  private static final String[] NAMES = { "Basic signature validation", "Validation of signatures with time",
    "Validation of signatures providing long term availability" };

  private final ValidationFactory.Validation validation_;
  private TimeStrategy timeStrategy_;

  ValidationObject(ValidationFactory.Validation validation) {
    validation_ = validation;
  }

  public String getName() {
    return NAMES[validation_.ordinal()];
  }

  public void setTimeStrategy(TimeStrategy timeStrategy) {
    timeStrategy_ = timeStrategy;
  }

  /** fills the report; the signer's PKI result goes to the data */
  public void validate(ValidationData data, ValidationReport report) throws ValidationException {
    SignatureWrapper sig = data.getSignature();
    X509Certificate signer = sig.getSignerCertificate();
    if (signer == null) {
      set(report, Status.INDETERMINATE, SubStatus.NO_SIGNING_CERTIFICATE_FOUND, "No signer certificate");
      return;
    }
    Date time = (timeStrategy_ == null || timeStrategy_.getTime() == null) ? new Date() : timeStrategy_.getTime();
    Date bestSignatureTime = null;
    String timeStampFailure = null;
    SubStatus timeStampSubStatus = SubStatus.NO_POE;
    if (validation_ != ValidationFactory.Validation.BASIC) {
      for (Iterator it = sig.getSignatureTimeStamps().iterator(); it.hasNext(); ) {
        Date t = check((TimeStamp)it.next(), data);
        if (t != null && (bestSignatureTime == null || t.before(bestSignatureTime))) {
          bestSignatureTime = t;
        }
      }
      timeStampFailure = bestSignatureTime == null ? "No valid signature time-stamp" : null;
    }
    if (validation_ == ValidationFactory.Validation.LONG_TERM && timeStampFailure == null) {
      timeStampFailure = "No valid archive time-stamp";
      for (Iterator it = sig.getArchiveTimeStamps().iterator(); it.hasNext() && timeStampSubStatus == SubStatus.NO_POE; ) {
        Date t = check((TimeStamp)it.next(), data);
        if (t != null && t.before(bestSignatureTime)) {
          timeStampFailure = "Archive time-stamp before the signature time-stamp";
          timeStampSubStatus = SubStatus.TIMESTAMP_ORDER_FAILURE;
        } else if (t != null) {
          timeStampFailure = null;
        }
      }
    }
    // a signature time-stamp proves the signature existed before revocation or expiry after it
    if (bestSignatureTime != null && bestSignatureTime.before(time)) {
      time = bestSignatureTime;
    }
    PKIResult result = validate(signer, time, data);
    data.setPKIResult(result);

    Boolean referenced = sig.referencesSignerCertificate();
    if (referenced == null) {
      set(report, Status.INDETERMINATE, SubStatus.FORMAT_FAILURE, "No signing certificate reference");
    } else if (!referenced.booleanValue()) {
      set(report, Status.INDETERMINATE, SubStatus.NO_SIGNING_CERTIFICATE_FOUND, "Signing certificate reference does not match");
    } else if (sig.getCryptoFailure() != null) {
      set(report, Status.TOTAL_FAILED, sig.getCryptoFailure(), "The cryptographic check of the signature failed");
    } else if (timeStampFailure != null) {
      set(report, Status.INDETERMINATE, timeStampSubStatus, timeStampFailure);
    } else if (result.isCertificateValid()) {
      set(report, Status.TOTAL_PASSED, null, null);
    } else {
      ValidationResult vr = result.getValidationResult();
      String reason = vr instanceof ValidationResultInvalid ? ((ValidationResultInvalid)vr).getFailedReason() : null;
      if (vr == null) {
        set(report, Status.INDETERMINATE, SubStatus.NO_CERTIFICATE_CHAIN_FOUND, "No trusted chain");
      } else if ("REVOCATION".equals(reason)) {
        boolean revoked = vr instanceof ChainValidationResult
          && ((ChainValidationResult)vr).getRevocationStatus() instanceof RevokedRevocationStatus;
        set(report, revoked ? Status.TOTAL_FAILED : Status.INDETERMINATE, revoked ? SubStatus.REVOKED : SubStatus.TRY_LATER, reason);
      } else if (reason != null && reason.startsWith("CERTIFICATE")) {
        set(report, Status.INDETERMINATE, SubStatus.OUT_OF_BOUNDS_NO_POE, reason);
      } else {
        set(report, Status.INDETERMINATE, SubStatus.CERTIFICATE_CHAIN_GENERAL_FAILURE, reason);
      }
    }
  }

  private static void set(ValidationReport report, Status status, SubStatus subStatus, String message) {
    report.setStatus(status);
    report.setSubStatus(subStatus);
    report.setMessage(message);
  }

  /** the time of a time-stamp whose imprint, signature and TSA certificate are valid, else null */
  private static Date check(TimeStamp ts, ValidationData data) throws ValidationException {
    Date genTime = ts.getToken().getTimeStampInfo().getGenTime();
    return ts.imprintMatches() && ts.verify() && validate(ts.getTSACertificate(), genTime, data).isCertificateValid()
      ? genTime : null;
  }

  private static PKIResult validate(X509Certificate cert, Date time, ValidationData data) throws ValidationException {
    SignatureWrapper sig = data.getSignature();
    try {
      PKIProfile profile = data.getPKIProfile();
      return PKIFactory.getInstance().getPKIModule(profile).validateCertificate(time, cert, sig.getCertificates(),
        sig.getCRLs(), sig.getOCSPResponses(), false, null, null);
    } catch (PKIException e) {
      throw new ValidationException("Certificate validation failed: " + e.getMessage(), e);
    }
  }
}
