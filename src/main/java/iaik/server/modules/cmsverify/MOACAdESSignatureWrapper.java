/*
 * Built once per signer info, the wrapper gathers everything the signature validation needs in its
 * constructor; the getters only return what was stored. Certificates and CRLs come from both the
 * SignedData and the signer info's unsigned values, while OCSP responses come only from the signer
 * info. The PDF subclass appends DSS data and document time-stamps to these same fields after
 * construction, so they are protected and not final.
 */
package iaik.server.modules.cmsverify;

import iaik.cms.CMSException;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.esi.sva.SVAConstants;
import iaik.esi.sva.validation.SignatureWrapper;
import iaik.esi.sva.validation.TimeStamp;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.ocsp.OCSPResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.bouncycastle.tsp.TimeStampToken;

/**
 * One signer info of a CMS signature as the signature validation sees it. The signature value is
 * not verified again: its result is the failure indicator of the basic verification.
 */
public class MOACAdESSignatureWrapper implements SignatureWrapper {

	protected X509Certificate signersCertificate_;
	protected int failureIndicator_;
	protected Boolean referencesSigner_;
	protected X509Certificate[] certificates_;
	protected X509CRL[] crls_;
	protected OCSPResponse[] ocspResponses_;
	protected List signatureTimeStamps_ = new ArrayList();
	protected List archiveTimeStamps_ = new ArrayList();

	/**
	 * reads the attributes; a CMSException if one can't be read. The failure indicator is one of
	 * the module's SIGNATURE_* codes.
	 */
	protected MOACAdESSignatureWrapper(SignedDataStream signedData, SignerInfo signerInfo, X509Certificate signersCertificate,
			int failureIndicator) throws CMSException {
		signersCertificate_ = signersCertificate;
		failureIndicator_ = failureIndicator;
		// Three states: null when there is no signer certificate, otherwise whether
		// checkSigningCertificate accepts that certificate for this signer info.
		referencesSigner_ = signersCertificate == null ? null : signerInfo.checkSigningCertificate(
				signersCertificate, true);
		// Copied into a new ArrayList because an Arrays.asList view is fixed-size and addAll on it
		// would throw; for example, 2 SignedData certificates plus 1 certificate value give an
		// array of 3, with duplicates kept.
		List certificates = new ArrayList(Arrays.asList(signedData.getCertificates()));
		certificates.addAll(Arrays.asList(signerInfo.getCertificateValues()));
		certificates_ = (X509Certificate[]) certificates.toArray(new X509Certificate[certificates.size()]);
		List crls = new ArrayList(Arrays.asList(signedData.getCRLs()));
		crls.addAll(Arrays.asList(signerInfo.getCRLValues()));
		crls_ = (X509CRL[]) crls.toArray(new X509CRL[crls.size()]);
		ocspResponses_ = signerInfo.getOCSPValues();
		for (Iterator it = signerInfo.getSignatureTimeStamps().iterator(); it.hasNext();) {
			// Each signature time-stamp is paired with the signature value as the data it covers.
			signatureTimeStamps_.add(new TimeStamp((TimeStampToken) it.next(), signerInfo.getSignatureValue()));
		}
		for (Iterator it = signerInfo.getArchiveTimeStamps().iterator(); it.hasNext();) {
			TimeStampToken token = (TimeStampToken) it.next();
			try {
				// An archive time-stamp whose input cannot be built is dropped, and the wrapper is
				// still created without it.
				archiveTimeStamps_.add(new TimeStamp(token, signerInfo.getArchiveTimeStampInput(token)));
			} catch (CMSException e) {
				// without its hash index it is no archive-time-stamp-v3
			}
		}
	}

	public X509Certificate getSignerCertificate() {
		return signersCertificate_;
	}

	public Boolean referencesSignerCertificate() {
		return referencesSigner_;
	}

	public SVAConstants.SubStatus getCryptoFailure() {
		// Maps the basic result code; for example, SIGNATURE_VALUE_FAILURE becomes
		// SIG_CRYPTO_FAILURE, and any code not listed is reported as a format failure.
		switch (failureIndicator_) {
		case SecurityLayerVerificationModule.SIGNATURE_VALID:
			// Null tells the validation there is no cryptographic failure.
			return null;
		case SecurityLayerVerificationModule.SIGNATURE_HASH_FAILURE:
			return SVAConstants.SubStatus.HASH_FAILURE;
		case SecurityLayerVerificationModule.SIGNATURE_VALUE_FAILURE:
			return SVAConstants.SubStatus.SIG_CRYPTO_FAILURE;
		default:
			return SVAConstants.SubStatus.FORMAT_FAILURE;
		}
	}

	public X509Certificate[] getCertificates() {
		// The stored array itself is returned, not a copy.
		return certificates_;
	}

	public X509CRL[] getCRLs() {
		return crls_;
	}

	public OCSPResponse[] getOCSPResponses() {
		return ocspResponses_;
	}

	public List getSignatureTimeStamps() {
		return signatureTimeStamps_;
	}

	public List getArchiveTimeStamps() {
		return archiveTimeStamps_;
	}
}
