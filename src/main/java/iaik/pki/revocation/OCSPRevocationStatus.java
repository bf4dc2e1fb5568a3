package iaik.pki.revocation;

import iaik.pki.store.revocation.RevocationInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A revocation status found in revocation data, with the revocation infos it rests on: that of
 * the checked certificate and those gathered while checking the trust in the data's signer.
 */
public abstract class OCSPRevocationStatus implements RevocationStatus {

  protected Date validityTime_;
  protected RevocationInfo revocationInfo_;
  protected List revocationInfoList_;

  protected OCSPRevocationStatus(Date validityTime) {
    validityTime_ = validityTime;
  }

  /**
   * Builds a new list on each call. The checked certificate's info comes first, if set, then the
   * signer's infos. The list is empty if neither is set.
   */
  public List getRevocationInfoList() {
    List ret = new ArrayList();
    if (revocationInfo_ != null) {
      ret.add(revocationInfo_);
    }
    if (revocationInfoList_ != null) {
      ret.addAll(revocationInfoList_);
    }
    return ret;
  }

  /**
   * The list is kept as given, and getRevocationInfoList copies from it at each call.
   */
  public void setRevocationInfoList(List revocationInfoList) {
    revocationInfoList_ = revocationInfoList;
  }

  public void setRevocationInfo(RevocationInfo revocationInfo) {
    revocationInfo_ = revocationInfo;
  }

  public String toString() {
    return getStatusCode() + " at " + validityTime_;
  }
}
