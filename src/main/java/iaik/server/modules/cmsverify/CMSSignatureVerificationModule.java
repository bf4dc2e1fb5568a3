package iaik.server.modules.cmsverify;

import iaik.logging.Log;
import iaik.logging.TransactionId;

import java.io.InputStream;
import java.util.Date;
import java.util.List;

/**
 * Verifies the signer infos of a CMS signature: setLog, init, read getInputStream to its end,
 * then verifySignature or verifyCAdESSignature.
 */
public interface CMSSignatureVerificationModule {

	Log getLog();

	/**
	 * Comes first in the call order, before init, so that init and the later steps log to this
	 * log.
	 */
	void setLog(Log log);

	/** data is the content of a detached signature, null for one with encapsulated content */
	void init(InputStream signature, InputStream data, CMSSignatureVerificationProfile profile,
			TransactionId transactionId) throws CMSSignatureParsingException, InitException;

	/** the signed content; it must be read to its end before verifying */
	InputStream getInputStream() throws InitException;

	/** one ExtendedCMSSignatureVerificationResult per signer info, validated at the date (else the signing time) */
	List verifyCAdESSignature(Date date) throws InitException, CMSSignatureVerificationException;

	/** one DefaultCMSSignatureVerificationResult per signer info, validated at the date (else the signing time) */
	List verifySignature(Date date) throws InitException, CMSSignatureVerificationException;
}
