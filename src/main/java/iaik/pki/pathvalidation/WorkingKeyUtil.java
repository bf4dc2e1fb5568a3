/*
 * Builds working public keys. getTrustAnchorKey starts from the anchor's key and fills in missing
 * DSA parameters from the configuration, either from a parameter spec or from a certificate whose
 * key has them. deriveWorkingKey gives each next key the parameters of the previous working key.
 * Non-DSA keys, and DSA keys that already have parameters, pass through unchanged.
 */
package iaik.pki.pathvalidation;

import iaik.logging.TransactionId;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.security.spec.DSAPublicKeySpec;

/**
 * Working public key of RFC 5280 (6.1.1 d, 6.1.4 d-f): DSA keys without parameters inherit the
 * parameters of the previous working key.
 */
class WorkingKeyUtil {

  static PublicKey getTrustAnchorKey(X509Certificate anchor, ValidationConfiguration config,
      TransactionId transId) throws ValidationException {
    PublicKey key = anchor.getPublicKey();
    // A configured DSAParameterSpec takes precedence; any other spec type is ignored, and the
    // parameter certificate is tried instead.
    AlgorithmParameterSpec spec = config.getPublicKeyParamsAsSpec(anchor);
    if (spec instanceof DSAParameterSpec) {
      return withParams(key, (DSAParameterSpec)spec);
    }
    X509Certificate paramsCert = config.getPublicKeyParamsAsCert(anchor);
    return paramsCert == null ? key : deriveWorkingKey(key, paramsCert.getPublicKey(), transId);
  }

  static PublicKey deriveWorkingKey(PublicKey subjectKey, PublicKey previousKey, TransactionId transId)
      throws ValidationException {
    // Parameters are inherited only from a DSA key that has them. Otherwise the subject key is
    // returned as it is, even if it lacks parameters.
    if (previousKey instanceof DSAPublicKey && ((DSAPublicKey)previousKey).getParams() != null) {
      DSAParams p = ((DSAPublicKey)previousKey).getParams();
      return withParams(subjectKey, new DSAParameterSpec(p.getP(), p.getQ(), p.getG()));
    }
    return subjectKey;
  }

  // the key itself unless it is a DSA key lacking parameters
  private static PublicKey withParams(PublicKey key, DSAParameterSpec p) throws ValidationException {
    if (!(key instanceof DSAPublicKey) || ((DSAPublicKey)key).getParams() != null) {
      return key;
    }
    try {
      // Rebuilds the key from its public value y with the inherited p, q and g; any key factory
      // failure becomes a ValidationException.
      return KeyFactory.getInstance("DSA").generatePublic(
        new DSAPublicKeySpec(((DSAPublicKey)key).getY(), p.getP(), p.getQ(), p.getG()));
    } catch (Exception ex) {
      throw new ValidationException("Cannot inherit DSA parameters.", ex, WorkingKeyUtil.class.getName() + ":1");
    }
  }
}
