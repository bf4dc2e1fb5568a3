package iaik.pki.pathvalidation;

import iaik.asn1.structures.GeneralName;

import org.bouncycastle.asn1.x509.GeneralSubtree;
import org.bouncycastle.asn1.x509.NameConstraintValidatorException;
import org.bouncycastle.asn1.x509.PKIXNameConstraintValidator;

/**
 * The RFC 5280 permitted_subtrees state; matching is done by BouncyCastle's name constraint validator.
 * Initially every name is permitted.
 */
public class PermittedSubtrees {

  /**
   * A fresh validator permits every name until intersect narrows it.
   */
  protected PKIXNameConstraintValidator validator_ = new PKIXNameConstraintValidator();

  /** 6.1.4 (g)(1): intersects the state with the permitted subtrees of a certificate */
  public void intersect(GeneralSubtree[] subtrees) {
    // Intersection only narrows the permitted names; a later call never widens them again.
    validator_.intersectPermittedSubtree(subtrees);
  }

  public boolean isPermitted(GeneralName name) {
    try {
      // A name outside the permitted subtrees raises the exception, so a normal return means the
      // name is permitted.
      validator_.checkPermitted(name.toASN1());
      return true;
    } catch (NameConstraintValidatorException ex) {
      return false;
    }
  }

  public String toString() {
    return validator_.toString();
  }
}
