package iaik.server.modules.xmlverify;

import iaik.server.modules.cmsverify.DefaultCMSSignatureVerificationResult;

/**
 * The result of one XML signature, kept as the result of a CMS signer info is.
 */
public class DefaultXMLSignatureVerificationResult extends DefaultCMSSignatureVerificationResult implements
		XMLSignatureVerificationResult {
}
