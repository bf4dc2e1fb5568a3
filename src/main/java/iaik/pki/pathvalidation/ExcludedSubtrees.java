package iaik.pki.pathvalidation;

import iaik.asn1.structures.GeneralName;

import org.bouncycastle.asn1.x509.GeneralSubtree;
import org.bouncycastle.asn1.x509.NameConstraintValidatorException;
import org.bouncycastle.asn1.x509.PKIXNameConstraintValidator;

/**
 * The RFC 5280 excluded_subtrees state; matching is done by BouncyCastle's name constraint validator.
 * Initially no name is excluded.
 */
public class ExcludedSubtrees {

  /**
   * A fresh validator excludes nothing, so isExcluded is false for every name until add is called.
   */
  protected PKIXNameConstraintValidator validator_ = new PKIXNameConstraintValidator();

  /** 6.1.4 (g)(2): adds the excluded subtrees of a certificate to the state */
  public void add(GeneralSubtree[] subtrees) {
    // A null array throws here; ExtensionHandler passes only non-null arrays.
    for (int i = 0; i < subtrees.length; i++) {
      validator_.addExcludedSubtree(subtrees[i]);
    }
  }

  public boolean isExcluded(GeneralName name) {
    try {
      // A match is signalled by an exception, so a normal return means no excluded subtree
      // contains the name.
      validator_.checkExcluded(name.toASN1());
      return false;
    } catch (NameConstraintValidatorException ex) {
      return true;
    }
  }

  public String toString() {
    return validator_.toString();
  }
}
