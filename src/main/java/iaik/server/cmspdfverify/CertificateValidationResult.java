package iaik.server.cmspdfverify;

import iaik.pki.PKIResult;
import iaik.x509.X509Certificate;

/**
 * The validation result of a signer certificate: a code, the PKI module's result (null on error)
 * and why it is not valid.
 */
public class CertificateValidationResult {

	public static final int CODE_VALID = 0;
	public static final int CODE_INVALID = 1;
	/** the certificate could not be validated */
	public static final int CODE_ERROR = 2;

	protected int code_;
	protected X509Certificate certificate_;
	protected PKIResult pkiResult_;
	protected String message_;

	/**
	 * Code and message are not checked against each other. CMSVerifyUtils gives a null message
	 * only with CODE_VALID.
	 */
	public CertificateValidationResult(int code, X509Certificate certificate, PKIResult pkiResult, String message) {
		code_ = code;
		certificate_ = certificate;
		pkiResult_ = pkiResult;
		message_ = message;
	}

	public int getCode() {
		return code_;
	}

	public X509Certificate getCertificate() {
		return certificate_;
	}

	public PKIResult getPKIResult() {
		return pkiResult_;
	}

	/** null if the certificate is valid */
	public String getMessage() {
		return message_;
	}
}
