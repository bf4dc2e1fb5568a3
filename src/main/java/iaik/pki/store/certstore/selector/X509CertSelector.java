package iaik.pki.store.certstore.selector;

/**
 * Selects certificates from the cert stores by their subject name.
 */
public class X509CertSelector {

  protected String subjectDN_;

  public void setSubjectDN(String subjectDN) {
    // The subject name is the only selection criterion. CertInfoStore normalizes it before the
    // lookup.
    subjectDN_ = subjectDN;
  }

  public String getSubjectDN() {
    return subjectDN_;
  }
}
