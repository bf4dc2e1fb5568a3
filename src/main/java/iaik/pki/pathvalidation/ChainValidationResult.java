/*
 * Mutable result of one chain validation that implements both ValidationResultValid and
 * ValidationResultInvalid, so one object serves either view; result_ ("VALID" or "INVALID")
 * decides which view applies, and PKIResultImpl reads only that string. The reason, the failing
 * certificate's index, the revocation infos and the revocation status are set after construction.
 */
package iaik.pki.pathvalidation;

import iaik.pki.revocation.RevocationStatus;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The result of BasicPathValidator, built as "VALID" or "INVALID" and read through
 * ValidationResultValid or ValidationResultInvalid accordingly.
 */
public class ChainValidationResult implements ValidationResultValid, ValidationResultInvalid {

  protected String result_;
  protected PublicKey publicKey_;
  protected PolicyNode policyTree_;
  protected String chainingMode_;
  protected List certificates_;
  protected String reason_;
  /**
   * Stays -1 until setCertIndex is called; toString shows it only together with a reason.
   */
  protected int certIndex_ = -1;
  /**
   * Starts as an empty list, so the getter returns an empty list rather than null until
   * setRevocationInfos replaces it.
   */
  protected List revocationInfos_ = new ArrayList();
  protected RevocationStatus revocationStatus_;

  public ChainValidationResult(String result, PublicKey publicKey, PolicyTreeNode policyTree,
      String chainingMode, List certificates) {
    result_ = result;
    publicKey_ = publicKey;
    policyTree_ = policyTree;
    chainingMode_ = chainingMode;
    certificates_ = certificates;
  }

  public String getValidationResult() {
    return result_;
  }

  public PublicKey getPublicKey() {
    return publicKey_;
  }

  public PolicyNode getPolicyTree() {
    return policyTree_;
  }

  public String getUsedChainingMode() {
    return chainingMode_;
  }

  public List getCertificateChain() {
    return certificates_;
  }

  /**
   * Always the shared immutable empty list.
   */
  public List getAdditionalInfoList() {
    return Collections.EMPTY_LIST;
  }

  public String getFailedReason() {
    return reason_;
  }

  public void setReason(String reason) {
    reason_ = reason;
  }

  public void setCertIndex(int certIndex) {
    certIndex_ = certIndex;
  }

  public List getRevocationInfoList() {
    return revocationInfos_;
  }

  public void setRevocationInfos(List revocationInfos) {
    revocationInfos_ = revocationInfos;
  }

  /** the status that made the chain fail with reason REVOCATION */
  public RevocationStatus getRevocationStatus() {
    return revocationStatus_;
  }

  public void setRevocationStatus(RevocationStatus revocationStatus) {
    revocationStatus_ = revocationStatus;
  }

  public String toString() {
    // For example, "VALID", or "INVALID (some reason, certificate 2)" once both a reason and an
    // index are set.
    return result_ + (reason_ == null ? "" : " (" + reason_ + ", certificate " + certIndex_ + ")");
  }
}
