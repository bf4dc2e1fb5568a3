/*
 * Passes message, cause and place id unchanged to IAIKException;
 * ExtendedCMSSignatureVerificationException extends it for CAdES setup failures.
 */
package iaik.server.modules.cmsverify;

import iaik.server.modules.IAIKException;

/**
 * A CMS signature can't be verified.
 */
public class CMSSignatureVerificationException extends IAIKException {

	public CMSSignatureVerificationException(String message, Throwable cause, String uniqueId) {
		super(message, cause, uniqueId);
	}
}
