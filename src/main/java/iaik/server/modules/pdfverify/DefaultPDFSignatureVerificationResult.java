package iaik.server.modules.pdfverify;

import iaik.server.modules.cmsverify.DefaultCMSSignatureVerificationResult;

/**
 * The result of one approval signature, kept as the result of its CMS signer info is. Its
 * certificate result is null until set.
 */
public class DefaultPDFSignatureVerificationResult extends DefaultCMSSignatureVerificationResult implements
		PDFSignatureVerificationResult {
}
