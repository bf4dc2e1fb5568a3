package iaik.pki.pathconstruction;

import java.util.List;

/**
 * One certification path: CertInfos from the subject (index 0) to the trust anchor, the
 * elements from index 1 on being CertIssuers.
 */
public class CertPath {

  protected List chain_;
  protected List additionalInfoList_;

  /** @param additionalInfoList the exceptions met while building this path */
  public CertPath(List chain, List additionalInfoList) {
    // Both lists are stored as given; CertPathConstructorImpl passes fresh copies.
    chain_ = chain;
    additionalInfoList_ = additionalInfoList;
  }

  public List getChain() {
    return chain_;
  }

  public List getAdditionalInfoList() {
    return additionalInfoList_;
  }
}
