/*
 * Gathers everything the signature validation reads from a XAdES signature, all at construction.
 * It finds the signer certificate and whether the signing certificate property references it. It
 * records the first core validation failure. It collects the certificates, CRLs, OCSP responses
 * and time-stamps found in the key info and the unsigned signature properties. The getters only
 * hand out this gathered state: the arrays as new copies, the time-stamp lists as the fields
 * themselves.
 */
package iaik.server.modules.xmlverify;

import iaik.esi.sva.SVAConstants;
import iaik.esi.sva.validation.SignatureWrapper;
import iaik.esi.sva.validation.TimeStamp;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.ocsp.OCSPResponse;
import iaik.xml.crypto.utils.X509KeySelectorResult;
import iaik.xml.crypto.xades.ArchiveTimeStamp;
import iaik.xml.crypto.xades.QualifyingProperties;
import iaik.xml.crypto.xades.SignatureTimeStamp;
import iaik.xml.crypto.xades.XAdESSignature;
import iaik.xml.crypto.xades.XAdESTimeStamp;
import iaik.xml.crypto.xades.impl.dom.properties.QualifyingPropertiesImpl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.dom.DOMValidateContext;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.tsp.TimeStampToken;
import org.w3c.dom.Document;

/**
 * A XAdES signature as the signature validation sees it, after its core validation in the
 * context: the signer certificate is the first of the ds:KeyInfo's chain, the crypto result that
 * of the core validation, the validation data that of the KeyInfo and the unsigned signature
 * properties.
 */
class MOAXAdESSignatureWrapper implements SignatureWrapper {

	protected X509Certificate signersCertificate_;
	/**
	 * Stays null when there is no signer certificate or no signing certificate property, so
	 * callers can tell "not checked" apart from false.
	 */
	protected Boolean referencesSigner_;
	/**
	 * Null means no failure was found; otherwise it holds the first failure met, checking the
	 * signature value first, then the references.
	 */
	protected SVAConstants.SubStatus cryptoFailure_;
	protected List certificates_ = new ArrayList(), crls_ = new ArrayList(), ocspResponses_ = new ArrayList();
	protected List signatureTimeStamps_ = new ArrayList(), archiveTimeStamps_ = new ArrayList();

	/** the document and the counter signature flag are not needed here */
	MOAXAdESSignatureWrapper(XAdESSignature signature, DOMValidateContext context, Document doc,
			boolean counterSignature) {
		// Only an X509 key selector result yields certificates; otherwise the list starts empty
		// and the signer stays null.
		if (signature.getKeySelectorResult() instanceof X509KeySelectorResult) {
			certificates_.addAll(((X509KeySelectorResult) signature.getKeySelectorResult()).getCertificates());
			signersCertificate_ = certificates_.isEmpty() ? null : (X509Certificate) certificates_.get(0);
		}
		QualifyingProperties properties = signature.getQualifyingProperties();
		if (signersCertificate_ != null && properties.getSigningCertificate() != null) {
			referencesSigner_ = Boolean.valueOf(properties.getSigningCertificate().references(signersCertificate_));
		}
		try {
			if (!signature.getSignatureValue().validate(context)) {
				cryptoFailure_ = SVAConstants.SubStatus.SIG_CRYPTO_FAILURE;
			}
			// The loop stops at the first failing reference, and skips every reference when the
			// signature value already failed, so only the first failure is kept.
			for (Iterator it = signature.getSignedInfo().getReferences().iterator(); cryptoFailure_ == null && it.hasNext();) {
				if (!((Reference) it.next()).validate(context)) {
					cryptoFailure_ = SVAConstants.SubStatus.HASH_FAILURE;
				}
			}
		} catch (XMLSignatureException e) {
			// An exception in either step replaces any failure already recorded.
			cryptoFailure_ = SVAConstants.SubStatus.FORMAT_FAILURE;
		}
		for (Iterator it = properties.getUnsignedSignatureProperties().iterator(); it.hasNext();) {
			Object p = it.next();
			// Each unsigned property, whatever its type, is handed to addValues together with the
			// three shared lists.
			QualifyingPropertiesImpl.addValues(p, certificates_, crls_, ocspResponses_);
			try {
				// Signature and archive time-stamps are parsed from their encapsulated CMS bytes
				// into a token and paired with the data they cover; any other property is skipped
				// here.
				if (p instanceof SignatureTimeStamp || p instanceof ArchiveTimeStamp) {
					XAdESTimeStamp ts = (XAdESTimeStamp) p;
					(p instanceof SignatureTimeStamp ? signatureTimeStamps_ : archiveTimeStamps_).add(new TimeStamp(
							new TimeStampToken(new CMSSignedData(ts.getEncapsulatedTimeStamp())), ts
									.getTimeStampedData(signature, context)));
				}
			} catch (Exception e) {
				// a time-stamp that can't be read counts as none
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
		return cryptoFailure_;
	}

	public X509Certificate[] getCertificates() {
		// A new array is built on each call, so changing it does not touch the gathered list.
		return (X509Certificate[]) certificates_.toArray(new X509Certificate[certificates_.size()]);
	}

	public X509CRL[] getCRLs() {
		return (X509CRL[]) crls_.toArray(new X509CRL[crls_.size()]);
	}

	public OCSPResponse[] getOCSPResponses() {
		return (OCSPResponse[]) ocspResponses_.toArray(new OCSPResponse[ocspResponses_.size()]);
	}

	public List getSignatureTimeStamps() {
		return signatureTimeStamps_;
	}

	public List getArchiveTimeStamps() {
		return archiveTimeStamps_;
	}
}
