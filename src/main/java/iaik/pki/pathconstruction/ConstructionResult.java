package iaik.pki.pathconstruction;

import java.util.Iterator;
import java.util.List;

/**
 * The paths found by a CertPathConstructor.
 */
public class ConstructionResult {

  protected List paths_;

  /**
   * The list is kept as given, and both getters read it directly.
   */
  public ConstructionResult(List paths) {
    paths_ = paths;
  }

  public int getChainsCount() {
    return paths_.size();
  }

  /** an Iterator of CertPath */
  public Iterator getChainIterator() {
    return paths_.iterator();
  }
}
