/*
 * Parses an XML document once and verifies every XMLDSig Signature element in it, in document
 * order. setLog must come before init, because the failure paths of init write to the log. init
 * must succeed before either verify method, which otherwise fails in signatures(). For each
 * element, a fresh validate context is built and the signature is unmarshalled and core validated
 * in verify; the XAdES variant then hands the result on to the extended validator. Both verify
 * methods return one result per element and throw at the first element that can't be unmarshalled.
 */
package iaik.server.modules.xmlverify;

import iaik.logging.Log;
import iaik.logging.TransactionId;
import iaik.server.cmspdfverify.BasicSignatureVerificationResult;
import iaik.server.cmspdfverify.CMSVerifyUtils;
import iaik.x509.X509Certificate;
import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.KeySelectorImpl;
import iaik.xml.crypto.utils.X509KeySelectorResult;
import iaik.xml.crypto.xades.XAdESSignature;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Verifies the ds:Signature elements of an XML document: setLog, init, then verifySignature or
 * verifyXAdESSignature. Each signature is unmarshalled through the provider's factory and core
 * validated with the key of its ds:KeyInfo, whose first certificate is the signer's.
 */
public class SecurityLayerVerificationModule {

	protected Log log_;
	/**
	 * Null until init succeeds, and reset to null at the start of each init, so a failed init
	 * leaves the module uninitialized.
	 */
	protected Document document_;
	/**
	 * Supplies the target level and the certificate PKI profile to every verification.
	 */
	protected XMLSignatureVerificationProfile profile_;
	protected TransactionId transactionId_;

	public Log getLog() {
		return log_;
	}

	public void setLog(Log log) {
		log_ = log;
	}

	public void init(InputStream document, XMLSignatureVerificationProfile profile, TransactionId transactionId)
			throws XMLSignatureVerificationException {
		document_ = null;
		if (document == null || profile == null) {
			String message = "Initialization failed because null was provided";
			log_.warn(transactionId, message, null);
			// The unique id suffixes ":1" to ":4" tell apart the four failure points of this
			// class.
			throw new XMLSignatureVerificationException(message, null, getClass().getName() + ":1");
		}
		try {
			document_ = DOMUtils.parse(document);
		} catch (Exception e) {
			String message = "Error parsing the XML document: " + e.getMessage();
			log_.warn(transactionId, message, e);
			throw new XMLSignatureVerificationException(message, e, getClass().getName() + ":2");
		}
		profile_ = profile;
		transactionId_ = transactionId;
	}

	/** one XMLSignatureVerificationResult per signature, its certificate validated at the date (else the signing time) */
	public List verifySignature(Date date) throws XMLSignatureVerificationException {
		List results = new ArrayList();
		NodeList signatures = signatures();
		for (int i = 0; i < signatures.getLength(); i++) {
			// A new context rooted at the element, with its own key selector, is built for each
			// signature.
			DOMValidateContext context = new DOMValidateContext(new KeySelectorImpl(), signatures.item(i));
			// A null date is passed on as is; verify then checks the certificate at the signing
			// time.
			results.add(verify(unmarshal(context), context, date));
		}
		return results;
	}

	/**
	 * one ExtendedXMLSignatureVerificationResult per signature, validated at the date (else the
	 * signing time); a signature without XAdES properties gets the "No XAdES" reports
	 */
	public List verifyXAdESSignature(Date date) throws XMLSignatureVerificationException {
		List results = new ArrayList();
		NodeList signatures = signatures();
		for (int i = 0; i < signatures.getLength(); i++) {
			DOMValidateContext context = new DOMValidateContext(new KeySelectorImpl(), signatures.item(i));
			XMLSignature signature = unmarshal(context);
			DefaultXMLSignatureVerificationResult result = verify(signature, context, date);
			// Only signatures that the provider unmarshalled as XAdESSignature get the extended
			// validation; the others get a core-only result with a null report and form result,
			// which is then handed to createNoAdESReports with the target level.
			if (signature instanceof XAdESSignature) {
				// With no date given, the signing time from verify is used, and that is the
				// current time when the signature carries none.
				results.add(XMLExtendedSignatureValidator.validateSignature(signature, date == null ? result
						.getSigningTime() : date, profile_.getTargetLevel(), profile_.getCertificateValidationProfile(),
						context, result, document_, transactionId_));
			} else {
				ExtendedXMLSignatureVerificationResultImplementation extended = new ExtendedXMLSignatureVerificationResultImplementation(
						result, null, null);
				XMLExtendedSignatureValidator.createNoAdESReports(extended, profile_.getTargetLevel());
				results.add(extended);
			}
		}
		return results;
	}

	private NodeList signatures() throws XMLSignatureVerificationException {
		if (document_ == null) {
			String message = "Module is not initialized. Call init() before verify!";
			log_.warn(transactionId_, message, null);
			throw new XMLSignatureVerificationException(message, null, getClass().getName() + ":3");
		}
		// Returns every Signature element in the XMLDSig namespace, nested ones included, in
		// document order.
		return document_.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature");
	}

	private XMLSignature unmarshal(DOMValidateContext context) throws XMLSignatureVerificationException {
		try {
			// A factory is fetched from the provider instance on each call; a MarshalException
			// aborts the whole verify call.
			return XMLSignatureFactory.getInstance("DOM", XSecProvider.getInstance()).unmarshalXMLSignature(context);
		} catch (MarshalException e) {
			String message = "Error reading the signature: " + e.getMessage();
			log_.warn(transactionId_, message, e);
			throw new XMLSignatureVerificationException(message, e, getClass().getName() + ":4");
		}
	}

	/** core validation, and the signer certificate at the date, else at the signing time */
	private DefaultXMLSignatureVerificationResult verify(XMLSignature signature, DOMValidateContext context, Date date) {
		DefaultXMLSignatureVerificationResult result = new DefaultXMLSignatureVerificationResult();
		// The algorithm URI is recorded before validation, so it is present even when validation
		// throws.
		result.setSignatureAlgorithmName(signature.getSignedInfo().getSignatureMethod().getAlgorithm());
		boolean valid = false;
		try {
			// An exception here is logged and kept as the error text; valid stays false, so the
			// code becomes invalid instead of the call failing.
			valid = signature.validate(context);
		} catch (XMLSignatureException e) {
			log_.warn(transactionId_, e.getMessage(), e);
			result.setError(e.getMessage());
		}
		result.setSignatureValueVerificationCode(Integer.valueOf(valid ? BasicSignatureVerificationResult.CODE_SIGNATURE_VALID
				: BasicSignatureVerificationResult.CODE_SIGNATURE_INVALID));
		Date signingTime = signature instanceof XAdESSignature ? ((XAdESSignature) signature).getQualifyingProperties()
				.getSigningTime() : null;
		// When the signature has no XAdES signing time, the current time is used, so
		// getSigningTime never returns null afterwards.
		result.setSigningTime(signingTime == null ? new Date() : signingTime);
		// The chain is the key selector's certificate list with the signer first; a non-X509
		// result gives an empty chain, a null signer and an empty array.
		List chain = signature.getKeySelectorResult() instanceof X509KeySelectorResult ? ((X509KeySelectorResult) signature
				.getKeySelectorResult()).getCertificates() : new ArrayList();
		result.setSignerCertificate(chain.isEmpty() ? null : (X509Certificate) chain.get(0));
		// The certificate is checked at the given date, or at the signing time set above when the
		// date is null, under the profile's PKI profile.
		result.setCertificateValidationResult(CMSVerifyUtils.verifyCertificate(result.getSignerCertificate(),
				(X509Certificate[]) chain.toArray(new X509Certificate[chain.size()]), date == null ? result.getSigningTime()
						: date, profile_.getCertificateValidationProfile(), log_, transactionId_));
		return result;
	}
}
