/*
 * Verifies CMS signed data in a fixed order of calls: init parses the signature stream into a
 * SignedDataStream through a provider backed by the transaction's crypto module and attaches any
 * detached content, getInputStream hands out the content stream, and verifySignature or
 * verifyCAdESSignature then checks each signer. The parsed object, the profile, the transaction ID
 * and the flag recording that the content stream was handed out are instance state shared by these
 * calls. Per-signer work is done by VerifyBasicCMSSignature or VerifyExtendedCMSSignature.
 * Certificate chains are checked through CMSVerifyUtils against the X.509 certificates carried in
 * the signed data. Failures are logged and thrown with the class name plus a code suffix such as
 * ":7".
 */
package iaik.server.modules.cmsverify;

import iaik.cms.CMSParsingException;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.logging.Log;
import iaik.logging.TransactionId;
import iaik.server.cmspdfverify.CMSVerifyUtils;
import iaik.server.cmspdfverify.CertificateValidationResult;
import iaik.server.modules.crypto.CryptoModule;
import iaik.server.modules.crypto.CryptoModuleFactory;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

/**
 * Holds the state of one signature at a time; a later init replaces it.
 */
public class SecurityLayerVerificationModule implements
		CMSSignatureVerificationModule {

	/**
	 * A name map for getting hardcoded names for algorithm OIDs.
	 */
	protected static Hashtable algorithmNamesMap_ = CMSVerifyUtils
			.getAlgorithmNamesMap();

	/**
	 * Result value telling that everything is fine
	 */
	static final int SIGNATURE_VALID = 0;
	/**
	 * Result value telling that hash failure occured
	 */
	static final int SIGNATURE_HASH_FAILURE = 1;
	/**
	 * Result value telling that signature invalid
	 */
	static final int SIGNATURE_VALUE_FAILURE = 2;
	/** Result value telling that an error occured */
	static final int SIGNATURE_UNKNOWN_FAILURE = 3;

	/**
	 * The CMS object which is verified
	 */
	protected SignedDataStream signedData_;

	/**
	 * The parameter for the cms signature verification
	 */
	protected CMSSignatureVerificationProfile profile_;

	/**
	 * True if the input stream was already read
	 *
	 */
	protected boolean inputStreamRead_ = false;
	/**
	 * A logger instance for logging all operations executed by this
	 * implementation.
	 */
	protected Log log_;

	/**
	 * The transaction ID
	 */
	protected TransactionId transactionId_;

	@Override
	public Log getLog() {
		return log_;
	}

	/**
	 * Set the log before init or any verify call, because every failure path writes to log_
	 * without checking it for null.
	 */
	@Override
	public void setLog(Log log) {
		log_ = log;
	}

	@Override
	public void init(InputStream signature, InputStream data,
			CMSSignatureVerificationProfile newProfile, TransactionId transID)
			throws CMSSignatureParsingException, InitException {
		// Cleared so that a re-initialised module demands a fresh read of the new content before
		// it verifies.
		inputStreamRead_ = false;
		// Data may be null here; whether content is required is decided later from the mode of the
		// parsed signature.
		if ((signature == null) || (newProfile == null)) {
			String message = "Initialization failed becuase null was provided";
			log_.warn(transID, message, null);
			throw new InitException(message, null, this.getClass().getName()
					+ ":1");

		} else {
			try {
				CryptoModule cryptoModule = CryptoModuleFactory
						.getInstance(transID);
				// The provider routes the cryptographic operations of SignedDataStream through the
				// crypto module fetched for this transaction.
				CMSSecurityProvider eSigProvider = new CMSSecurityProvider(
						cryptoModule);
				// Assigned before the content checks below, so an init that fails at those checks
				// leaves this new object paired with the previous profile and transaction ID.
				signedData_ = new SignedDataStream(signature, eSigProvider);

				// mode 2: explicit signature, content is given separately
				if (signedData_.getMode() == SignedDataStream.EXPLICIT) {
					// A detached signature without its content has nothing to be checked against,
					// so init fails with code ":2".
					if (data == null) {
						String message = "No content given for explicit signed object";

						log_.warn(transID, message, null);
						throw new InitException(message, null, this.getClass()
								.getName() + ":2");
					}
					// This stream is what getInputStream later returns; the verify methods refuse
					// to run until it has been handed out.
					signedData_.setInputStream(data);
				} else if (data != null) {
					String message = "invalid combination of implicit signature and signed data in data object ";

					log_.warn(transID, message, null);
					throw new InitException(message, null, this.getClass()
							.getName() + ":3");
				}
				// Profile and transaction ID are stored only after every check has passed.
				profile_ = newProfile;
				transactionId_ = transID;

			} catch (IOException e) {
				String message = "IO Error while generating SignedDataStream: "
						+ e.getMessage();
				log_.warn(transID, message, e);
				throw new CMSSignatureParsingException(message, e, this
						.getClass().getName() + ":4");
			} catch (CMSParsingException e) {
				String message = "Error parsing signature: " + e.getMessage();

				log_.warn(transID, message, e);
				throw new CMSSignatureParsingException(message, e, this
						.getClass().getName() + ":5");
			}

		}
	}

	@Override
	public InputStream getInputStream() throws InitException {

		if (signedData_ == null) {
			String message = "Module is not intialized. Call init() before verfiy!";
			log_.warn(transactionId_, message, null);
			throw new InitException(message, null, this.getClass().getName()
					+ ":6");
		}

		// The flag is set when the stream is handed out, not when it has been read to its end, so
		// the verify methods rely on the caller consuming it first.
		inputStreamRead_ = true;
		return signedData_.getInputStream();

	}

	@Override
	public List verifyCAdESSignature(Date date) throws InitException,
			CMSSignatureVerificationException {
		if (signedData_ == null) {
			String message = "Module is not intialized. Call init() before verfiy!";
			log_.warn(transactionId_, message, null);
			throw new InitException(message, null, this.getClass().getName()
					+ ":7");
		}

		if (!inputStreamRead_) {
			String message = "Please call getInputStream() and read it before verfiy!";
			log_.warn(transactionId_, message, null);
			throw new InitException(message, null, this.getClass().getName()
					+ ":8");
		}

		// Receives one result per SignerInfo, in the order the signed data lists them.
		java.util.List retVal = new java.util.ArrayList();

		log_.info(transactionId_,
				"SignedData contains the following signer information:", null);

		SignerInfo[] signerInfos = signedData_.getSignerInfos();
		for (int i = 0; i < signerInfos.length; i++) {
			// An exception from any signer ends the loop, so no partial list reaches the caller.
			retVal.add(new VerifyExtendedCMSSignature(signedData_,
					signerInfos[i], date, profile_, log_, transactionId_)
					.verifyExtendedSignature());
		}
		// The list size equals the number of SignerInfos, so this fires only for a CMS object with
		// no signers; for example zero SignerInfos gives an empty list and code ":17".
		if (retVal.size() <= 0) {
			String message = "No signer information in that cms object";
			log_.warn(transactionId_, message, null);
			throw new CMSSignatureVerificationException(message, null, this
					.getClass().getName() + ":17");
		}
		return retVal;
	}

	@Override
	public List verifySignature(Date date)
			throws CMSSignatureVerificationException, InitException {

		if (signedData_ == null) {
			String message = "Module is not intialized. Call init() before verfiy!";
			log_.warn(transactionId_, message, null);
			throw new InitException(message, null, this.getClass().getName()
					+ ":7");
		}

		if (!inputStreamRead_) {
			String message = "Please call getInputStream() and read it before verfiy!";
			log_.warn(transactionId_, message, null);
			throw new InitException(message, null, this.getClass().getName()
					+ ":8");
		}

		java.util.List retVal = new java.util.ArrayList();

		log_.info(transactionId_,
				"SignedData contains the following signer information:", null);

		SignerInfo[] signerInfos = signedData_.getSignerInfos();
		for (int i = 0; i < signerInfos.length; i++) {
			// Basic path: each signer gets only the checks of VerifyBasicCMSSignature, without
			// baseline-level validation.
			retVal.add(new VerifyBasicCMSSignature(signedData_, signerInfos[i],
					date, profile_, log_, transactionId_).verify());
		}
		if (retVal.size() <= 0) {
			String message = "No signer information in that cms object";
			log_.warn(transactionId_, message, null);
			throw new CMSSignatureVerificationException(message, null, this
					.getClass().getName() + ":17");
		}
		return retVal;
	}

	/**
	 * Verifies the validity of the certificate. The chain is built using the
	 * X.509 certificates contained in {@link #signedData_}. The chain
	 * validation is done for the given date.
	 *
	 * @param cert
	 *            The certificate to verify.
	 * @param validationDate
	 *            The date for certificate validation.
	 */
	protected CertificateValidationResult verifyCertificate(
			X509Certificate cert, Date validationDate) {

		// May be null when the signed data carries no certificates; length then stays 0 and the
		// chain is built from an empty pool.
		Certificate[] signdataCerts = signedData_.getCertificates();
		List pkiCerts = new ArrayList();
		int length = 0;
		if (signdataCerts != null) {
			length = signdataCerts.length;
		}

		for (int j = 0; j < length; j++) {
			// Entries of other certificate types are skipped, leaving only X.509 certificates as
			// chain candidates.
			if (X509Certificate.class.isAssignableFrom(signdataCerts[j]
					.getClass())) {
				pkiCerts.add(signdataCerts[j]);
			}
		}

		X509Certificate[] pkiCertsArray = new X509Certificate[pkiCerts.size()];
		// The array is sized to the list, so toArray fills it in place.
		pkiCertsArray = (X509Certificate[]) pkiCerts.toArray(pkiCertsArray);

		// Uses the certificate validation profile stored by init, so this needs a successful init
		// first.
		return CMSVerifyUtils.verifyCertificate(cert, pkiCertsArray,
				validationDate, profile_.getCertificateValidationProfile(),
				log_, transactionId_);
	}

}
