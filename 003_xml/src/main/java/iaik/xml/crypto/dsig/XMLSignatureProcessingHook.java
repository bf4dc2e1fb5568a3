package iaik.xml.crypto.dsig;

/**
 * Hook called around signing and verification (see XSecProvider.setPreSignHook and friends).
 * Its callbacks come with the XML signature implementation.
 */
public interface XMLSignatureProcessingHook {
}
