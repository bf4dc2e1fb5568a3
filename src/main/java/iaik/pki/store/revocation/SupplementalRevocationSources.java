package iaik.pki.store.revocation;

import iaik.asn1.structures.AlgorithmID;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

/**
 * The revocation data a caller supplied for one validation: CRL sources keyed by normalized issuer
 * name and reason flags, OCSP sources keyed by CertID, and the hash algorithms of those CertIDs.
 */
public class SupplementalRevocationSources {

  protected boolean supplementalOnly_;
  /**
   * Stays null until set.
   */
  protected Hashtable crlSources_;
  protected Hashtable ocspSources_;
  protected Set ocspHashAlgorithms_;

  public SupplementalRevocationSources(boolean supplementalOnly) {
    supplementalOnly_ = supplementalOnly;
  }

  /** whether only this data may be used */
  public boolean useSupplementalRevocationSourcesOnly() {
    return supplementalOnly_;
  }

  public Hashtable getCrlRevocationSources() {
    return crlSources_;
  }

  public void setCrlRevocationSources(Hashtable crlSources) {
    crlSources_ = crlSources;
  }

  public Hashtable getOcspRevocationSources() {
    return ocspSources_;
  }

  public void setOcspRevocationSources(Hashtable ocspSources) {
    ocspSources_ = ocspSources;
  }

  /** the AlgorithmIDs, null if none was added */
  public Set getOcspRequestHashAlgorithms() {
    return ocspHashAlgorithms_;
  }

  public void addOcspRequestHashAlgorithmId(AlgorithmID algorithm) {
    // Created on the first add. The HashSet keeps each AlgorithmID only once, by its equals.
    if (ocspHashAlgorithms_ == null) {
      ocspHashAlgorithms_ = new HashSet();
    }
    ocspHashAlgorithms_.add(algorithm);
  }
}
