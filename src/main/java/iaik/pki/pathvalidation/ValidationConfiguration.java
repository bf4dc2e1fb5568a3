package iaik.pki.pathvalidation;

import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Validation settings per trust anchor.
 */
public interface ValidationConfiguration {

  /** "pkix" or "chain" (see ChainingModes) for chains ending in this trust anchor */
  String getChainingMode(X509Certificate trustAnchor);

  /** parameters of the trust anchor key if the certificate lacks them, or null */
  AlgorithmParameterSpec getPublicKeyParamsAsSpec(X509Certificate trustAnchor);

  /** a certificate carrying the parameters of the trust anchor key, or null */
  X509Certificate getPublicKeyParamsAsCert(X509Certificate trustAnchor);
}
