package iaik.pki.store.revocation;

import iaik.asn1.structures.AlgorithmID;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

/**
 * The CRLs and OCSP responses a caller gives with a validation call.
 */
public class SupplementalRevocationSources {

  protected boolean supplementalOnly_;
  protected Hashtable crlSources_ = new Hashtable();
  protected Hashtable ocspSources_ = new Hashtable();
  protected Set ocspHashAlgorithms_ = new HashSet();

  public SupplementalRevocationSources(boolean supplementalOnly) {
    supplementalOnly_ = supplementalOnly;
  }

  /** true if revocation information may come from these sources only */
  public boolean useSupplementalRevocationSourcesOnly() {
    return supplementalOnly_;
  }

  /** CRL sources keyed by normalized issuer name + reason flags */
  public Hashtable getCrlRevocationSources() {
    return crlSources_;
  }

  public void setCrlRevocationSources(Hashtable crlSources) {
    crlSources_ = crlSources;
  }

  /** OCSP sources keyed by CertID */
  public Hashtable getOcspRevocationSources() {
    return ocspSources_;
  }

  public void setOcspRevocationSources(Hashtable ocspSources) {
    ocspSources_ = ocspSources;
  }

  public void addOcspRequestHashAlgorithmId(AlgorithmID algorithm) {
    ocspHashAlgorithms_.add(algorithm);
  }

  public Set getOcspRequestHashAlgorithms() {
    return ocspHashAlgorithms_;
  }
}
