package iaik.server.cmspdfverify;

import iaik.asn1.structures.AlgorithmID;
import iaik.logging.Log;
import iaik.logging.TransactionId;
import iaik.pki.PKIException;
import iaik.pki.PKIFactory;
import iaik.pki.PKIProfile;
import iaik.pki.PKIResult;
import iaik.pki.pathvalidation.ValidationResult;
import iaik.pki.pathvalidation.ValidationResultInvalid;
import iaik.x509.X509Certificate;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * What the CMS and the PDF module share: the names of signature algorithms and the validation of
 * signer certificates with the PKI module.
 */
public class CMSVerifyUtils {

	/**
	 * Bare key algorithm OIDs. A signer info may name one of these instead of the combined OID, so
	 * both forms are keyed.
	 */
	private static final String RSA = "1.2.840.113549.1.1.1";
	private static final String RSA_PSS = "1.2.840.113549.1.1.10";
	private static final String EC = "1.2.840.10045.2.1";
	private static final String DSA = "1.2.840.10040.4.1";

	/** digest OID, digest name, then the OIDs of RSA, ECDSA and DSA with that digest (null: none) */
	private static final String[][] ALGORITHMS = {
			{ "1.3.14.3.2.26", "SHA1", "1.2.840.113549.1.1.5", "1.2.840.10045.4.1", "1.2.840.10040.4.3" },
			{ "2.16.840.1.101.3.4.2.4", "SHA224", "1.2.840.113549.1.1.14", "1.2.840.10045.4.3.1", "2.16.840.1.101.3.4.3.1" },
			{ "2.16.840.1.101.3.4.2.1", "SHA256", "1.2.840.113549.1.1.11", "1.2.840.10045.4.3.2", "2.16.840.1.101.3.4.3.2" },
			{ "2.16.840.1.101.3.4.2.2", "SHA384", "1.2.840.113549.1.1.12", "1.2.840.10045.4.3.3", null },
			{ "2.16.840.1.101.3.4.2.3", "SHA512", "1.2.840.113549.1.1.13", "1.2.840.10045.4.3.4", null },
			{ "2.16.840.1.101.3.4.2.8", "SHA3-256", "2.16.840.1.101.3.4.3.14", "2.16.840.1.101.3.4.3.10", "2.16.840.1.101.3.4.3.6" },
			{ "2.16.840.1.101.3.4.2.9", "SHA3-384", "2.16.840.1.101.3.4.3.15", "2.16.840.1.101.3.4.3.11", "2.16.840.1.101.3.4.3.7" },
			{ "2.16.840.1.101.3.4.2.10", "SHA3-512", "2.16.840.1.101.3.4.3.16", "2.16.840.1.101.3.4.3.12", "2.16.840.1.101.3.4.3.8" } };

	/**
	 * The names of signature algorithms, such as "SHA256withECDSA", keyed by the list [digest
	 * AlgorithmID, signature AlgorithmID] of a signer info. The signature algorithm may be the
	 * combined OID or the bare key algorithm (rsaEncryption, id-ecPublicKey, id-dsa, RSASSA-PSS).
	 */
	public static Hashtable getAlgorithmNamesMap() {
		Hashtable names = new Hashtable();
		for (int i = 0; i < ALGORITHMS.length; i++) {
			String[] row = ALGORITHMS[i];
			// Each name gets one key for the bare OID and one for the combined OID. For example,
			// SHA256withRSA is keyed by [2.16.840.1.101.3.4.2.1, 1.2.840.113549.1.1.1] and by
			// [2.16.840.1.101.3.4.2.1, 1.2.840.113549.1.1.11].
			put(names, row[0], new String[] { RSA, row[2] }, row[1] + "withRSA");
			put(names, row[0], new String[] { EC, row[3] }, row[1] + "withECDSA");
			// A null DSA entry (SHA384, SHA512) leaves only the bare id-dsa key for that digest.
			put(names, row[0], new String[] { DSA, row[4] }, row[1] + "withDSA");
			// RSASSA-PSS has only the bare OID, so for it the digest alone tells the names apart.
			put(names, row[0], new String[] { RSA_PSS }, row[1] + "withRSAandMGF1");
		}
		// Ed25519 is keyed with the SHA512 digest only. A signer info with any other digest gets
		// no name.
		put(names, "2.16.840.1.101.3.4.2.3", new String[] { "1.3.101.112" }, "Ed25519");
		// A new table is built on every call. No two puts produce an equal key, so nothing is
		// overwritten.
		return names;
	}

	private static void put(Hashtable names, String digest, String[] signatures, String name) {
		for (int i = 0; i < signatures.length; i++) {
			// Null marks a digest that has no combined OID for this key type.
			if (signatures[i] != null) {
				// Digest first, then signature. Lookups must build their list in this order.
				List key = new ArrayList(2);
				key.add(algorithm(digest));
				key.add(algorithm(signatures[i]));
				names.put(key, name);
			}
		}
	}

	private static AlgorithmID algorithm(String oid) {
		return new AlgorithmID(new AlgorithmIdentifier(new ASN1ObjectIdentifier(oid)));
	}

	/**
	 * Validates the certificate with the PKI module of the profile at the date (now if null), with
	 * the additional certificates for path construction. Never throws: a failed validation gives
	 * an error result.
	 */
	public static CertificateValidationResult verifyCertificate(X509Certificate cert,
			X509Certificate[] additionalCertificates, Date validationDate, PKIProfile profile, Log log,
			TransactionId transactionId) {
		// A missing signer certificate gives an error result, not an exception. That result
		// carries no certificate and no PKI result.
		if (cert == null) {
			log.warn(transactionId, "No signer certificate to validate", null);
			return new CertificateValidationResult(CertificateValidationResult.CODE_ERROR, null, null,
					"No signer certificate");
		}
		try {
			// A null date means now, not the signing time.
			PKIResult pkiResult = PKIFactory.getInstance().getPKIModule(profile).validateCertificate(
					validationDate == null ? new Date() : validationDate, cert, additionalCertificates, null,
					transactionId);
			return buildResult(cert, pkiResult, log, transactionId);
		} catch (PKIException e) {
			String message = "Certificate validation failed: " + e.getMessage();
			// The message goes both to the log and into the result. The PKI result stays null.
			log.warn(transactionId, message, e);
			return new CertificateValidationResult(CertificateValidationResult.CODE_ERROR, cert, null, message);
		}
	}

	/** the certificate result for the PKI module's result */
	public static CertificateValidationResult buildResult(X509Certificate cert, PKIResult pkiResult, Log log,
			TransactionId transactionId) {
		ValidationResult validationResult = pkiResult.getValidationResult();
		String message = null;
		// The order decides the message. A disallowed key usage is reported even when the chain is
		// valid, and a missing chain is reported before an invalid one.
		if (!pkiResult.isKeyUsageValid()) {
			message = "Key usage not allowed";
		} else if (validationResult == null) {
			message = "No trusted certificate chain found";
		} else if (!pkiResult.isCertificateValid()) {
			// Only ValidationResultInvalid carries a reason. Other results get the generic text.
			message = validationResult instanceof ValidationResultInvalid ? ((ValidationResultInvalid) validationResult)
					.getFailedReason() : "Certificate chain invalid";
		}
		log.debug(transactionId, "Certificate " + cert.getSubjectDN() + ": " + (message == null ? "valid" : message),
				null);
		// A null message means valid. Any message gives CODE_INVALID, never CODE_ERROR.
		return new CertificateValidationResult(message == null ? CertificateValidationResult.CODE_VALID
				: CertificateValidationResult.CODE_INVALID, cert, pkiResult, message);
	}
}
