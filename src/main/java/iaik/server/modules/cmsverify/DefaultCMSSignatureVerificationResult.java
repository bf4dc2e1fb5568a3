/*
 * A mutable holder filled through its setters: VerifyBasicCMSSignature.verifySignature sets the
 * certificate, the code, the signing time and, on a problem, the error, and verify adds the
 * certificate result afterwards. The PDF and XML results extend it without changes.
 */
package iaik.server.modules.cmsverify;

import iaik.server.cmspdfverify.BasicSignatureVerificationResult;
import iaik.server.cmspdfverify.CertificateValidationResult;
import iaik.x509.X509Certificate;

import java.util.Date;

/**
 * The result of one signer info. The signature value code is one of the module's SIGNATURE_*
 * codes.
 */
public class DefaultCMSSignatureVerificationResult implements BasicSignatureVerificationResult {

	/**
	 * Set only when the digest and signature algorithm pair is known and a signer certificate
	 * exists; otherwise it stays null.
	 */
	protected String signatureAlgorithmName_;
	/**
	 * An Integer, so it is null until set; verifySignature leaves it at SIGNATURE_UNKNOWN_FAILURE
	 * when the signature value could not be checked at all.
	 */
	protected Integer signatureValueVerificationCode_;
	/**
	 * verifySignature stores the current time when there is no signing-time attribute, so it is
	 * non-null after that call.
	 */
	protected Date signingTime_;
	protected X509Certificate signerCertificate_;
	protected CertificateValidationResult certificateValidationResult_;
	/**
	 * Null when verification ran; otherwise the unsupported-algorithm text, the
	 * missing-certificate text or the CMS library's message.
	 */
	protected String error_;

	public String getSignatureAlgorithmName() {
		return signatureAlgorithmName_;
	}

	public void setSignatureAlgorithmName(String signatureAlgorithmName) {
		signatureAlgorithmName_ = signatureAlgorithmName;
	}

	public Integer getSignatureValueVerificationCode() {
		return signatureValueVerificationCode_;
	}

	public void setSignatureValueVerificationCode(Integer code) {
		signatureValueVerificationCode_ = code;
	}

	public Date getSigningTime() {
		return signingTime_;
	}

	public void setSigningTime(Date signingTime) {
		signingTime_ = signingTime;
	}

	/** null if the signature names no certificate it carries */
	public X509Certificate getSignerCertificate() {
		return signerCertificate_;
	}

	public void setSignerCertificate(X509Certificate signerCertificate) {
		signerCertificate_ = signerCertificate;
	}

	public CertificateValidationResult getCertificateValidationResult() {
		return certificateValidationResult_;
	}

	public void setCertificateValidationResult(CertificateValidationResult certificateValidationResult) {
		certificateValidationResult_ = certificateValidationResult;
	}

	public String getError() {
		return error_;
	}

	public void setError(String error) {
		error_ = error;
	}
}
