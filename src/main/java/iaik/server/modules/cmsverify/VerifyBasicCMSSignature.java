package iaik.server.modules.cmsverify;

import iaik.asn1.structures.AlgorithmID;
import iaik.cms.CMSException;
import iaik.cms.CMSSignatureException;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.logging.Log;
import iaik.logging.TransactionId;
import iaik.server.cmspdfverify.CMSVerifyUtils;
import iaik.server.cmspdfverify.CertificateValidationResult;
import iaik.x509.X509Certificate;

import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Verifies one signer info: finds the signer certificate, names the algorithm, checks the content
 * digest and the signature value, and validates the signer certificate.
 */
class VerifyBasicCMSSignature {

	protected SignedDataStream signedData_;
	protected SignerInfo signerInfo_;
	/**
	 * A null value makes the certificate check use the signer info's signing time instead.
	 */
	protected Date providedValidationTime_;
	protected CMSSignatureVerificationProfile profile_;
	protected Log log_;
	protected TransactionId transactionId_;

	/** set by verifySignature; null if the signature names no certificate it carries */
	protected X509Certificate signersCertificate_;

	/** one of the module's SIGNATURE_* codes, set by verifySignature */
	protected int failureIndicator_ = SecurityLayerVerificationModule.SIGNATURE_UNKNOWN_FAILURE;

	VerifyBasicCMSSignature(SignedDataStream signedData, SignerInfo signerInfo, Date providedValidationTime,
			CMSSignatureVerificationProfile profile, Log log, TransactionId transID) {
		signedData_ = signedData;
		signerInfo_ = signerInfo;
		providedValidationTime_ = providedValidationTime;
		profile_ = profile;
		log_ = log;
		transactionId_ = transID;
	}

	/** the signature alone; the certificate is not validated */
	DefaultCMSSignatureVerificationResult verifySignature() {
		DefaultCMSSignatureVerificationResult result = new DefaultCMSSignatureVerificationResult();
		signersCertificate_ = signerInfo_.getSignerCertificate();
		result.setSignerCertificate(signersCertificate_);

		AlgorithmID digestAlgorithm = signerInfo_.getDigestAlgorithm();
		AlgorithmID signatureAlgorithm = signerInfo_.getSignatureAlgorithm();
		// The name map is keyed by a two-element list, digest first and signature second. List
		// equality is by element, so this new list finds an existing key.
		List digestSignatureAlgorithmPair = new ArrayList(2);
		digestSignatureAlgorithmPair.add(digestAlgorithm);
		digestSignatureAlgorithmPair.add(signatureAlgorithm);
		String algorithmName = (String) SecurityLayerVerificationModule.algorithmNamesMap_
				.get(digestSignatureAlgorithmPair);
		log_.info(transactionId_, "Signer " + (signersCertificate_ == null ? "unknown" : signersCertificate_
				.getSubjectDN()) + ", algorithm " + algorithmName, null);

		String error = null;
		// In both error branches the code stays SIGNATURE_UNKNOWN_FAILURE and no algorithm name is
		// set.
		if (algorithmName == null) {
			error = "Algorithm is unsupported: " + digestAlgorithm + " with " + signatureAlgorithm;
		} else if (signersCertificate_ == null) {
			error = "No signing certificate in the signature!";
		} else {
			result.setSignatureAlgorithmName(algorithmName);
			try {
				// A false return means the signature value doesn't match. Any other CMSException
				// keeps SIGNATURE_UNKNOWN_FAILURE and becomes the error text.
				failureIndicator_ = signerInfo_.verifySignature(signersCertificate_) ? SecurityLayerVerificationModule.SIGNATURE_VALID
						: SecurityLayerVerificationModule.SIGNATURE_VALUE_FAILURE;
			} catch (CMSSignatureException e) {
				failureIndicator_ = SecurityLayerVerificationModule.SIGNATURE_HASH_FAILURE;
			} catch (CMSException e) {
				error = e.getMessage();
			}
		}
		if (error != null) {
			log_.warn(transactionId_, error, null);
			result.setError(error);
		}
		// The code is set on every path, errors included.
		result.setSignatureValueVerificationCode(Integer.valueOf(failureIndicator_));
		// without a signing-time attribute the signature counts as made now
		Date signingTime = signerInfo_.getSigningTime();
		result.setSigningTime(signingTime == null ? new Date() : signingTime);
		return result;
	}

	/** validates the signer certificate at the date, with the certificates of the SignedData */
	CertificateValidationResult verifyCertificate(Date validationDate) {
		// Uses signersCertificate_, so verifySignature must have run first.
		Certificate[] certificates = signedData_.getCertificates();
		List pkiCerts = new ArrayList();
		for (int i = 0; certificates != null && i < certificates.length; i++) {
			if (certificates[i] instanceof X509Certificate) {
				pkiCerts.add(certificates[i]);
			}
		}
		return CMSVerifyUtils.verifyCertificate(signersCertificate_,
				(X509Certificate[]) pkiCerts.toArray(new X509Certificate[pkiCerts.size()]), validationDate,
				profile_.getCertificateValidationProfile(), log_, transactionId_);
	}

	/** the signature, and its certificate at the provided time, else at the signing time */
	DefaultCMSSignatureVerificationResult verify() {
		// Order matters here: verifySignature sets the signer certificate and the signing time
		// that the certificate check needs.
		DefaultCMSSignatureVerificationResult result = verifySignature();
		result.setCertificateValidationResult(verifyCertificate(providedValidationTime_ == null ? result
				.getSigningTime() : providedValidationTime_));
		return result;
	}
}
