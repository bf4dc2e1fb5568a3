package iaik.pki;

import iaik.pki.pathvalidation.PolicyNode;
import iaik.pki.pathvalidation.ValidationException;
import iaik.pki.pathvalidation.ValidationResultValid;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Result built from another ValidationResultValid: it keeps what the source's getters return and
 * appends further entries to the additional info list.
 */
public class ValidationResultValidImpl implements ValidationResultValid {

  /**
   * The classidentifier of the used chaining mode,
   * e.g. the PKIModule.
   */
  protected String chainingMode_;

  /**
   * The validationResult String.
   * This field can be any String but is <b>suggested</b> to be
   * the string of the ValidityModels used during chain processing.
   *
   * This string should contain very few information and is <b>optional</b>.
   */
  protected String validationResult_;

  /**
   * The valid Public Key.
   */
  protected PublicKey publicKey_;

  /**
   * A correct policyTree according to the indicators and
   * set policies for this chain.
   */
  protected PolicyNode policyTree_;

  /**
   * The certificate chain that has been used to
   * validate the certificate.
   */
  protected List certChain_;

  /**
   * Always non-null after construction, so the add and get methods use it without a null check.
   */
  protected List revocationInfoList_;
  
  /**
   * Null until a non-null element or a non-empty list is added; getAdditionalInfoList hides that
   * null from callers.
   */
  protected List additionalInfoList_;
  
  public ValidationResultValidImpl(
      ValidationResultValid validationResult,
      List exceptionList) 
      throws ValidationException {

    // Checked first, before any getter of the source is called.
    if (validationResult == null) {
      throw new NullPointerException("validation result must not be null");
    }
  
    // Must exist before addRevocationInfos below, which calls addAll on it without a null check.
    revocationInfoList_ = new ArrayList();
  
    publicKey_ = validationResult.getPublicKey();
    policyTree_ = validationResult.getPolicyTree();
    chainingMode_ = validationResult.getUsedChainingMode();
    certChain_ = validationResult.getCertificateChain();
    validationResult_ = validationResult.getValidationResult();
    addRevocationInfos(validationResult.getRevocationInfoList());
	  addAdditionalInfoList(validationResult.getAdditionalInfoList());
    
    // Entries of exceptionList follow the source's additional infos in list order; a null or empty
    // list adds nothing.
    addAdditionalInfoList(exceptionList); 
  }
  
  /**
   * Returns the valid public key
   * of the end entity certificate for which
   * a positive result has been calculated.
   * @return the public key contained in the
   *  certificate for which this ValidationResultValid have been created.
   */
  public PublicKey getPublicKey() {
    return publicKey_;
  }

  /**
   * Returns the policy tree for the validated certificate chain.
   *
   * <p><b>Note:</b> See also the interface {@link iaik.pki.pathvalidation.PolicyNode}.
   *
   * @return the policy tree after processing the initial policy set
   *  to the certificate chain.
   */
  public PolicyNode getPolicyTree() {
    return policyTree_;
  }
  /**
   * Returns the class identifying the chaining mode, e.g. the PKIModule
   * that has been used for validation.
   * @return the used chaining mode.
   */
  public String getUsedChainingMode() {
    return chainingMode_;
  }

  /**
   * Returns the final certificate chain as List of X509Certificates.  The
   * first item in the List is the target certificate, and the
   * last item in the List should always be a trust anchor.
   * Intermediate certificates are ordered, with each
   * certificate in the List being a direct child of the
   * certificate before it.
   * Following this rule, the trust anchor is the parent of the
   * last item in the List.
   *
   * @return the valid certificate chain.
   */
  public List getCertificateChain() {
    return certChain_;
  }

  /**
   * Obtains a message that can be used to describe the
   * validation perfomed.
   *
   * This string should contain very few information and is <b>optional</b>.
   * @return the string describing the validation result
   */
  public String getValidationResult() {
    return validationResult_;
  }

  /**
   * Returns a List of all RevocationInfos used during path validation.
   * Note that only such data should be included in this list
   * that was actually used to obtain a positive result
   * for the current validation.
   *
   * <p><b>Note:</b>RevocationsInfos that have been cached during certificate path validation but
   * have never been used during the certificate validation performed
   * should NOT be included in this list.
   * @return a List of <code>RevocationInfos</code> used
   * for certificate path validation.
   */
  public List getRevocationInfoList() {
    // Read-only view, so infos added later through addRevocationInfos still show through it.
    return Collections.unmodifiableList(revocationInfoList_);
  }

  /**
   * A null collection is ignored; duplicates are kept, since this is a plain list.
   */
  public void addRevocationInfos(
      Collection revocationInfos) {
    if (revocationInfos != null) {
      revocationInfoList_.addAll(revocationInfos);
    }
  }
  
  /**
   * A null element is ignored and does not create the list.
   */
  public void addAdditionalInfo(
      Object additionalInfo) {
    if (additionalInfo != null) {
      if (additionalInfoList_ == null) {
        additionalInfoList_ = new ArrayList();
      }
      additionalInfoList_.add(additionalInfo);
    }
  }
    
  public void addAdditionalInfoList(List additionalInfos) {
    // An empty list does not create the backing list, so the getter still returns the shared empty
    // list.
    if (additionalInfos != null && !additionalInfos.isEmpty()) {
      if (additionalInfoList_ == null) {
        additionalInfoList_ = new ArrayList();
      }
      additionalInfoList_.addAll(additionalInfos);
    }
  }
  
  public List getAdditionalInfoList() {
    // The shared empty list is returned while nothing has been added.
    return additionalInfoList_ == null ? Collections.EMPTY_LIST : Collections.unmodifiableList(additionalInfoList_);
  }
}
