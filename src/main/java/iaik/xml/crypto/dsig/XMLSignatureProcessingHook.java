package iaik.xml.crypto.dsig;

import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;

/**
 * Hook called around signing and verification (see XSecProvider.setPreSignHook and friends).
 */
public interface XMLSignatureProcessingHook {

  /**
   * Called with the signature and the sign or validate context; an exception stops the
   * signing or validation.
   */
  void process(XMLSignature signature, XMLCryptoContext context) throws XMLSignatureException;
}
