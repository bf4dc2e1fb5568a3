// Stand-in for the AdES level library's settings, made by its Builder: the PKI profile, the
// validation date, whether ESS v1 attributes count, whether signatures and time-stamps are verified
// again, whether it is a counter signature, and PKI results the caller already has.
package iaik.validation.utils;

import iaik.pki.PKIProfile;
import iaik.pki.PKIResult;
import iaik.x509.X509Certificate;

import java.util.Collections;
import java.util.Date;
import java.util.Map;

public class ValidationSettings {
  private final PKIProfile pkiProfile_;
  private boolean v1PropertiesAllowed_;
  private boolean cryptoCheck_ = true;
  private boolean counterSignature_;
  private Map<X509Certificate, PKIResult> alreadyValidated_ = Collections.emptyMap();
  private Date validationDate_;

  private ValidationSettings(PKIProfile pkiProfile) {
    pkiProfile_ = pkiProfile;
  }

  public PKIProfile getPKIProfile() {
    return pkiProfile_;
  }

  public boolean areV1PropertiesAllowed() {
    return v1PropertiesAllowed_;
  }

  public boolean performCryptoCheck() {
    return cryptoCheck_;
  }

  public boolean isCounterSignature() {
    return counterSignature_;
  }

  public Map<X509Certificate, PKIResult> getAlreadyValidated() {
    return alreadyValidated_;
  }

  /** now if none was set */
  public Date getValidationDate() {
    return validationDate_ == null ? new Date() : validationDate_;
  }

  public static class Builder {
    private final ValidationSettings settings_;

    public Builder(PKIProfile pkiProfile) {
      settings_ = new ValidationSettings(pkiProfile);
    }

    public Builder areV1PropertiesAllowed(boolean allowed) {
      settings_.v1PropertiesAllowed_ = allowed;
      return this;
    }

    public Builder performCryptoCheck(boolean check) {
      settings_.cryptoCheck_ = check;
      return this;
    }

    public Builder isCounterSignature(boolean counterSignature) {
      settings_.counterSignature_ = counterSignature;
      return this;
    }

    public Builder setAlreadyValidated(Map<X509Certificate, PKIResult> alreadyValidated) {
      settings_.alreadyValidated_ = alreadyValidated;
      return this;
    }

    public Builder validationDate(Date date) {
      settings_.validationDate_ = date;
      return this;
    }

    public ValidationSettings build() {
      return settings_;
    }
  }
}
