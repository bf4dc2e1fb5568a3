package iaik.server.modules.xmlverify;

import iaik.server.cmspdfverify.BasicSignatureVerificationResult;

/**
 * The result of the XMLDSig core validation of one signature: the signature method URI, the
 * signature value code (invalid if the value or a reference fails), the signing time and the
 * signer certificate's validation result.
 */
public interface XMLSignatureVerificationResult extends BasicSignatureVerificationResult {
}
