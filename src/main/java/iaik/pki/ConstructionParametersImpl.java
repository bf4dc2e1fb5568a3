/*
 * Holds the six inputs of one path construction exactly as passed to the package-private
 * constructor, so only iaik.pki classes can create one, and returns them unchanged through the
 * ConstructionParameters getters.
 */
package iaik.pki;

import iaik.pki.pathconstruction.ConstructionParameters;
import iaik.pki.store.certinfo.CertInfo;
import iaik.pki.store.truststore.TrustStore;

import java.util.Date;

/**
 * The input of one path construction.
 */
class ConstructionParametersImpl implements ConstructionParameters {

  protected TrustStore trustStore_;
  protected CertInfo subject_;
  protected Date date_;
  protected boolean allPaths_;
  /**
   * Expected to be 0 or 1 as the interface describes; nothing here checks the value.
   */
  protected int checkRevocation_;
  /**
   * CertPathConstructorImpl downloads issuers only when this is true and checkRevocation_ is
   * non-zero.
   */
  protected boolean useAIA_;

  ConstructionParametersImpl(TrustStore trustStore, CertInfo subject, Date date,
      boolean allPaths, int checkRevocation, boolean useAIA) {
    trustStore_ = trustStore;
    subject_ = subject;
    date_ = date;
    allPaths_ = allPaths;
    checkRevocation_ = checkRevocation;
    useAIA_ = useAIA;
  }

  public TrustStore getTrustStore() {
    return trustStore_;
  }

  public CertInfo getSubject() {
    return subject_;
  }

  public Date getDate() {
    return date_;
  }

  public boolean getAllPaths() {
    return allPaths_;
  }

  public int getCheckRevocation() {
    return checkRevocation_;
  }

  public boolean useAuthorityInfoAccess() {
    return useAIA_;
  }
}
