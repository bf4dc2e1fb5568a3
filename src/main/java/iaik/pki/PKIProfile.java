package iaik.pki;

import iaik.pki.pathvalidation.ValidationProfile;
import iaik.pki.revocation.RevocationProfile;
import iaik.pki.store.truststore.TrustStoreProfile;

/**
 * What a PKIModule validates against: trust store, validation and revocation settings.
 */
public class PKIProfile {

  protected TrustStoreProfile trustStoreProfile_;
  /**
   * Not set by the constructor; stays null until setIndirectRevocationTrustStoreProfile is called.
   */
  protected TrustStoreProfile indirectRevocationTrustStoreProfile_;
  protected ValidationProfile validationProfile_;
  protected RevocationProfile revocationProfile_;
  /**
   * Stored as given; values outside 0 to 2 are not rejected here.
   */
  protected int autoAddCertificates_;
  protected boolean useAuthorityInfoAccess_;

  /**
   * @param autoAddCertificates 0: certificates of a call go to a temporary store only,
   *   1: CA certificates go to the writeable default store, 2: all certificates do
   * @param useAuthorityInfoAccess if issuer certificates may be fetched from AIA locations
   */
  public PKIProfile(TrustStoreProfile trustStoreProfile, ValidationProfile validationProfile,
      RevocationProfile revocationProfile, int autoAddCertificates, boolean useAuthorityInfoAccess) {
    // No argument is checked for null; the getters return them as passed.
    trustStoreProfile_ = trustStoreProfile;
    validationProfile_ = validationProfile;
    revocationProfile_ = revocationProfile;
    autoAddCertificates_ = autoAddCertificates;
    useAuthorityInfoAccess_ = useAuthorityInfoAccess;
  }

  public TrustStoreProfile getTrustStoreProfile() {
    return trustStoreProfile_;
  }

  /** the trust store for signers of revocation data other than the certificate's issuer, null if the main one is used */
  public TrustStoreProfile getIndirectRevocationTrustStoreProfile() {
    return indirectRevocationTrustStoreProfile_;
  }

  /**
   * Passing null goes back to using the main trust store for revocation signers.
   */
  public void setIndirectRevocationTrustStoreProfile(TrustStoreProfile indirectRevocationTrustStoreProfile) {
    indirectRevocationTrustStoreProfile_ = indirectRevocationTrustStoreProfile;
  }

  public ValidationProfile getValidationProfile() {
    return validationProfile_;
  }

  public RevocationProfile getRevocationProfile() {
    return revocationProfile_;
  }

  public int autoAddCertificates() {
    return autoAddCertificates_;
  }

  public boolean useAuthorityInfoAccess() {
    return useAuthorityInfoAccess_;
  }
}
