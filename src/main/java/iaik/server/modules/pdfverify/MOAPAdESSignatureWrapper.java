package iaik.server.modules.pdfverify;

import iaik.cms.CMSException;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.esi.sva.validation.TimeStamp;
import iaik.pdf.parameters.PadesLTVParameters;
import iaik.pdf.signature.ApprovalSignature;
import iaik.pdf.signature.DocumentTimestamp;
import iaik.pdf.signature.PdfSignatureException;
import iaik.server.modules.cmsverify.MOACAdESSignatureWrapper;
import iaik.x509.X509Certificate;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * One approval signature of a PDF as the signature validation sees it: its CMS signer info as a
 * CAdES signature's, with the DSS's certificates and revocation data added, the document
 * time-stamps over the signature as signature time-stamps and those over the DSS as archive
 * time-stamps. The signature value is not verified again: its result is the failure indicator of
 * the basic verification.
 */
class MOAPAdESSignatureWrapper extends MOACAdESSignatureWrapper {

	/**
	 * The failure indicator is a CODE_SIGNATURE_* code of the basic result, which counts as the
	 * CMS module's SIGNATURE_* code. A PdfSignatureException if a document time-stamp can't be
	 * read.
	 */
	MOAPAdESSignatureWrapper(ApprovalSignature signature, SignedDataStream signedData, SignerInfo signerInfo,
			X509Certificate signersCertificate, PadesLTVParameters dss, List documentTimeStamps,
			Integer failureIndicator) throws CMSException, PdfSignatureException {
		// Unboxing throws if failureIndicator is null, so callers must always pass a code.
		super(signedData, signerInfo, signersCertificate, failureIndicator.intValue());
		if (dss != null) {
			// DSS entries are appended after the CMS's own. For example, 2 CMS certificates and 3
			// DSS certificates give 5, with duplicates kept.
			certificates_ = concat(certificates_, dss.getCertificates());
			crls_ = concat(crls_, dss.getCRLs());
			ocspResponses_ = concat(ocspResponses_, dss.getOCSPResponses());
		}
		// documentTimeStamps must not be null, and an empty list adds no time-stamps.
		for (Iterator it = documentTimeStamps.iterator(); it.hasNext();) {
			DocumentTimestamp documentTimeStamp = (DocumentTimestamp) it.next();
			if (documentTimeStamp.covers(signature)) {
				TimeStamp timeStamp = new TimeStamp(documentTimeStamp.getTimeStampToken(),
						documentTimeStamp.getSignedContent());
				signatureTimeStamps_.add(timeStamp);
				// A time-stamp over both the signature and the DSS goes into both lists. Without a
				// DSS, none becomes an archive time-stamp.
				if (dss != null && documentTimeStamp.coversDocumentSecurityStore()) {
					archiveTimeStamps_.add(timeStamp);
				}
			}
		}
	}

	private static <T> T[] concat(T[] a, T[] b) {
		T[] all = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}
}
