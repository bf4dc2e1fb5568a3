package iaik.server.modules.pdfverify;

/**
 * Hands out the PDF signature verification module.
 */
public class PDFSignatureVerificationModuleFactory {

	/**
	 * Each call returns a new module, and one module serves one document.
	 */
	public static PDFSignatureVerificationModule getInstance() {
		return new SecurityLayerVerificationModule();
	}
}
