package iaik.server.modules.pdfverify;

import iaik.logging.Log;
import iaik.logging.TransactionId;

import java.io.InputStream;
import java.util.Date;
import java.util.List;

/**
 * Verifies the approval signatures of a PDF: setLog, init, then verifySignature or
 * verifyPAdESSignature, and closeModule. Get one from PDFSignatureVerificationModuleFactory.
 */
public interface PDFSignatureVerificationModule {

	Log getLog();

	/**
	 * Set the log before init, because init and verification write their warnings through it.
	 */
	void setLog(Log log);

	/**
	 * Verification calls made before a successful init throw rather than return an empty list.
	 */
	void init(InputStream pdfDocument, PDFSignatureVerificationProfile profile, TransactionId transactionId)
			throws PDFIOException;

	/** one PDFSignatureVerificationResult per approval signature, validated at the date (else the signing time) */
	List verifySignature(Date validationTime) throws PDFSignatureVerificationException;

	/** one ExtendedPDFSignatureVerificationResult per approval signature, validated at the date (else the signing time) */
	List verifyPAdESSignature(Date validationTime) throws PDFSignatureVerificationException;

	/** releases the document */
	void closeModule();
}
