package iaik.server.cmspdfverify;

import java.util.Date;

/**
 * The result of verifying one signature: algorithm, signature value code, signing time, the
 * signer certificate's validation result and an error text.
 */
public interface BasicSignatureVerificationResult {

	/** the signature value verified; the codes count as the CMS module's SIGNATURE_* codes */
	int CODE_SIGNATURE_VALID = 0;
	/** the signature value does not verify */
	int CODE_SIGNATURE_INVALID = 2;
	/** a signature of a type that is not verified */
	int CODE_UNKOWN_SIGNATURE_TYPE = 4;

	String getSignatureAlgorithmName();

	void setSignatureAlgorithmName(String signatureAlgorithmName);

	/**
	 * Boxed, so the code may be null when none was set. Otherwise it holds one of the CODE_ values
	 * above.
	 */
	Integer getSignatureValueVerificationCode();

	void setSignatureValueVerificationCode(Integer code);

	Date getSigningTime();

	void setSigningTime(Date signingTime);

	/**
	 * This is kept apart from the signature value code, so a valid signature can still carry an
	 * invalid certificate.
	 */
	CertificateValidationResult getCertificateValidationResult();

	void setCertificateValidationResult(CertificateValidationResult certificateValidationResult);

	/** null unless the signature could not be handled */
	String getError();

	void setError(String error);
}
