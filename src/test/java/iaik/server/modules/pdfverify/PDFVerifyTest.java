/*
 * Builds PDFs in memory with PDFBox and checks what the verification module from the factory
 * reports for them. Each PDF starts as a one-page unsigned document, and every later step loads it
 * and saves an incremental revision that adds a signature, a document time-stamp or a DSS. A Value
 * callback turns the octets a byte range covers into the bytes placed in Contents, and level
 * stacks such revisions to reach one baseline level. Certificates, CRL, time-stamping, TID and the
 * pki profiles come from CMSVerifyTest, whose setUp runs once before any test. run initialises a
 * module with a profile and target level, verifies either the basic or the PAdES way, and closes
 * the module even when verification throws.
 */
package iaik.server.modules.pdfverify;

import static iaik.server.cmspdfverify.BasicSignatureVerificationResult.*;
import static iaik.server.modules.cmsverify.CMSVerifyTest.*;
import static org.junit.jupiter.api.Assertions.*;

import iaik.esi.sva.SVAConstants.Status;
import iaik.esi.sva.SVAConstants.SubStatus;
import iaik.esi.sva.validation.ValidationReport;
import iaik.logging.LogFactory;
import iaik.pki.PKIProfile;
import iaik.pki.TestCerts;
import iaik.pki.revocation.RevocationTest;
import iaik.server.cmspdfverify.CertificateValidationResult;
import iaik.server.modules.cmsverify.CMSVerifyTest;
import iaik.server.modules.resultcodes.ResultCode;
import iaik.validation.results.AdESLevelValidationResult;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * PDF and PAdES verification through the module's factory, on PDFs made here with PDFBox and the
 * signatures, time-stamps and CRLs of CMSVerifyTest.
 */
public class PDFVerifyTest {

	static final COSName CADES = PDSignature.SUBFILTER_ETSI_CADES_DETACHED;
	static final COSName PKCS7 = PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED;
	/**
	 * sign tests the sub-filter with ==, so a document time-stamp is recognised only when this
	 * constant is the one passed in.
	 */
	static final COSName RFC3161 = COSName.getPDFName("ETSI.RFC3161");

	/** the value of a signature over the signed octets of a PDF */
	interface Value {
		byte[] sign(byte[] content) throws Exception;
	}

	/**
	 * The token's encoding is the whole Contents value, so the time-stamp itself covers the
	 * revision's signed octets.
	 */
	static final Value DOC_TIME_STAMP = content -> stamp(content).getEncoded();

	@BeforeAll
	static void certs() throws Exception {
		// Every helper below uses keys, certificates, the CRL or time-stamping from CMSVerifyTest,
		// so this has to run before the first test.
		CMSVerifyTest.setUp();
	}

	/**
	 * The base revision of every PDF built here; it holds no signature.
	 */
	static byte[] empty() throws Exception {
		try (PDDocument doc = new PDDocument()) {
			doc.addPage(new PDPage());
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			doc.save(out);
			return out.toByteArray();
		}
	}

	/** the PDF with a signature added in a new revision; ETSI.RFC3161 makes it a document time-stamp */
	static byte[] sign(byte[] pdf, COSName subFilter, Value value) throws Exception {
		try (PDDocument doc = Loader.loadPDF(pdf)) {
			PDSignature s = new PDSignature();
			s.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
			s.setSubFilter(subFilter);
			// A document time-stamp gets Type DocTimeStamp and no signing date; every other
			// signature gets the current time as its M entry.
			if (subFilter == RFC3161) {
				s.setType(COSName.DOC_TIME_STAMP);
			} else {
				s.setSignDate(Calendar.getInstance());
			}
			// PDFBox passes the stream of the octets the byte range covers; the callback may throw
			// only IOException, so checked exceptions from Value are wrapped.
			doc.addSignature(s, in -> {
				try {
					return value.sign(in.readAllBytes());
				} catch (Exception e) {
					throw new IOException(e);
				}
			});
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// An incremental save appends the new revision, so the octets earlier signatures cover
			// stay unchanged.
			doc.saveIncremental(out);
			return out.toByteArray();
		}
	}

	/**
	 * A detached CMS: PAdES style (signing-certificate-v2, no signing-time) or PKCS #7 style
	 * (signing-time only), with a signature-time-stamp if asked.
	 */
	static Value cms(TestCerts who, boolean pades, boolean timeStamp) {
		return content -> {
			// The content is the byte-range octets, so the CMS is detached over them; the second
			// and last arguments choose the PAdES or PKCS #7 attribute set named above.
			CMSSignedData sd = CMSVerifyTest.sign(who, pades ? who : null, content, false, !pades);
			if (timeStamp) {
				// The time-stamp is taken over the signer info's signature value and added as an
				// unsigned attribute, which makes it a signature-time-stamp.
				sd = addUnsigned(sd, attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, stamp(
						signerInfo(sd).getSignature()).toCMSSignedData().toASN1Structure()));
			}
			return sd.getEncoded();
		};
	}

	/** the PDF with a DSS (Certs, CRLs, OCSPs of the encodings, flate-compressed) added in a new revision */
	static byte[] dss(byte[] pdf, byte[][]... certsCrlsOcsps) throws Exception {
		// The arrays map in order to Certs, CRLs and OCSPs, and a key with no array is left out,
		// so dss(pdf, certs) writes only Certs.
		try (PDDocument doc = Loader.loadPDF(pdf)) {
			COSDictionary dss = new COSDictionary();
			String[] keys = { "Certs", "CRLs", "OCSPs" };
			for (int i = 0; i < certsCrlsOcsps.length; i++) {
				COSArray array = new COSArray();
				for (byte[] value : certsCrlsOcsps[i]) {
					COSStream stream = doc.getDocument().createCOSStream();
					try (OutputStream out = stream.createOutputStream(COSName.FLATE_DECODE)) {
						out.write(value);
					}
					array.add(stream);
				}
				dss.setItem(keys[i], array);
			}
			doc.getDocumentCatalog().getCOSObject().setItem("DSS", dss);
			// Without marking the catalog, the incremental save would not write it again, and the
			// DSS would be missing from the new revision.
			doc.getDocumentCatalog().getCOSObject().setNeedToBeUpdated(true);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			doc.saveIncremental(out);
			return out.toByteArray();
		}
	}

	/**
	 * A PAdES signature of LEVELS[level]: signature-time-stamp from B-T, a DSS with the TSA
	 * certificate and the root's CRL from B-LT, a document time-stamp after it at B-LTA.
	 */
	static byte[] level(int level, TestCerts who) throws Exception {
		// For example, level 2 gives a CAdES signature with a signature-time-stamp, then a DSS
		// revision, and no document time-stamp; level 0 gives the bare signature.
		byte[] pdf = sign(empty(), CADES, cms(who, true, level >= 1));
		if (level >= 2) {
			pdf = dss(pdf, new byte[][] { tsa.cert.getEncoded() }, new byte[][] { crl.getEncoded() });
		}
		return level >= 3 ? sign(pdf, RFC3161, DOC_TIME_STAMP) : pdf;
	}

	/**
	 * Returns the raw list of results: extended results when pades is true, basic ones otherwise.
	 */
	static List run(byte[] pdf, String level, PKIProfile pki, boolean pades) throws Exception {
		PDFSignatureVerificationModule m = PDFSignatureVerificationModuleFactory.getInstance();
		m.setLog(LogFactory.getLog("pdf"));
		m.init(new ByteArrayInputStream(pdf), new DefaultPDFSignatureVerificationProfile(pki, level), TID);
		try {
			// Passing null to either verify call returns results for all signatures, judging by
			// how the tests index them.
			return pades ? m.verifyPAdESSignature(null) : m.verifySignature(null);
		} finally {
			m.closeModule();
		}
	}

	/**
	 * Expects the PDF to hold exactly one signature that PAdES verification reports on.
	 */
	static ExtendedPDFSignatureVerificationResult pades(byte[] pdf, String level, PKIProfile pki) throws Exception {
		List results = run(pdf, level, pki, true);
		assertEquals(1, results.size());
		return (ExtendedPDFSignatureVerificationResult) results.get(0);
	}

	static AdESLevelValidationResult form(ExtendedPDFSignatureVerificationResult r) {
		return r.getAdESFormVerificationResult().getAdESLevelValidationResult();
	}

	/**
	 * The whole report is the failure message, so a failed assertion shows why the status differs.
	 */
	static void assertReport(Status status, SubStatus subStatus, ExtendedPDFSignatureVerificationResult r) {
		ValidationReport report = r.getExtendedValidationReport();
		assertEquals(status, report.getStatus(), report.toString());
		assertEquals(subStatus, report.getSubStatus(), report.toString());
	}

	/**
	 * The form result's message serves as the failure message for the result code.
	 */
	static void assertLevel(String resultCode, String levelFound, ExtendedPDFSignatureVerificationResult r) {
		assertEquals(resultCode, form(r).getResultCode(), form(r).getMessage());
		assertEquals(levelFound, form(r).getLevelFound());
	}

	/**
	 * Four signatures are nested in revision order: PKCS #7, CAdES, a document time-stamp, then an
	 * approval signature with a null SubFilter.
	 */
	@Test
	void basicVerificationOfApprovalSignatures() throws Exception {
		// the last approval signature has no SubFilter, which is optional
		byte[] pdf = sign(sign(sign(sign(empty(), PKCS7, cms(signer, false, false)), CADES, cms(signer, true, false)),
				RFC3161, DOC_TIME_STAMP), null, cms(signer, false, false));
		// One minute back, so a signing date set while the PDF was built is still after it despite
		// small clock differences.
		Date before = new Date(System.currentTimeMillis() - 60000);
		// Three results are expected for the four signatures, one for each approval signature.
		List results = run(pdf, "B-B", pki(false), false);
		assertEquals(3, results.size());
		for (Object o : results) {
			PDFSignatureVerificationResult r = (PDFSignatureVerificationResult) o;
			assertEquals("SHA256withECDSA", r.getSignatureAlgorithmName());
			assertEquals(CODE_SIGNATURE_VALID, r.getSignatureValueVerificationCode().intValue());
			assertTrue(r.getSigningTime().after(before));
			assertEquals(CertificateValidationResult.CODE_VALID, r.getCertificateValidationResult().getCode());
			assertNull(r.getError());
		}
		// a byte of the binary comment in the first revision, which both signatures cover
		pdf[10] ^= 1;
		// Every byte range starts at offset 0, so the flipped octet is covered by each signature
		// and all of them must now fail.
		for (Object o : run(pdf, "B-B", pki(false), false)) {
			assertEquals(CODE_SIGNATURE_INVALID, ((PDFSignatureVerificationResult) o).getSignatureValueVerificationCode()
					.intValue());
		}
	}

	@Test
	void skippedAndUnreadableSignatures() throws Exception {
		// Three octets that are no CMS, used for every signature in this PDF.
		Value garbage = content -> new byte[] { 1, 2, 3 };
		byte[] pdf = sign(sign(sign(empty(), COSName.getPDFName("urn:pdfsigfilter:bka.gv.at:Text"), garbage), COSName
				.getPDFName("adbe.x509.rsa_sha1"), garbage), CADES, garbage);
		// The same PDF goes through the basic path and the PAdES path so that the two can be
		// compared entry by entry.
		List basic = run(pdf, "B-T", pki(false), false);
		List extended = run(pdf, "B-T", pki(false), true);
		// Indexed in revision order: the first two sub-filters are not ones the module verifies,
		// so they are skipped rather than parsed.
		String[] skipped = { ResultCode.PDF_AS_SIGNATURE, ResultCode.UNKNOWN_SUBFILTER };
		for (int i = 0; i < skipped.length; i++) {
			PDFSignatureVerificationResult r = (PDFSignatureVerificationResult) basic.get(i);
			assertEquals(CODE_UNKOWN_SIGNATURE_TYPE, r.getSignatureValueVerificationCode().intValue());
			ExtendedPDFSignatureVerificationResult e = (ExtendedPDFSignatureVerificationResult) extended.get(i);
			assertEquals(skipped[i], e.getExplicitResultCode().getCode());
			assertNull(e.getExtendedValidationReport());
			assertEquals(CODE_UNKOWN_SIGNATURE_TYPE, e.getPDFSignatureVerificationResult()
					.getSignatureValueVerificationCode().intValue());
		}
		// ETSI.CAdES.detached with no CMS in it
		assertEquals("The CMS signature could not be parsed!", ((PDFSignatureVerificationResult) basic.get(2))
				.getError());
		ExtendedPDFSignatureVerificationResult e = (ExtendedPDFSignatureVerificationResult) extended.get(2);
		assertEquals("The CMS signature could not be parsed!", e.getPDFSignatureVerificationResult().getError());
		// An unparseable CAdES signature still yields a report and a form result at the requested
		// level, both in error.
		assertReport(Status.ERROR, SubStatus.ERROR, e);
		assertEquals("B-T", form(e).getLevel());
		assertEquals(AdESLevelValidationResult.ERROR, form(e).getResultCode());
	}

	@Test
	void noSignaturesNoPDFAndErrors() throws Exception {
		// A PDF without signatures gives an empty list on both paths rather than an exception.
		assertTrue(run(empty(), "B-B", pki(false), false).isEmpty());
		assertTrue(run(empty(), "B-LTA", pki(false), true).isEmpty());
		PDFSignatureVerificationModule m = PDFSignatureVerificationModuleFactory.getInstance();
		m.setLog(LogFactory.getLog("pdf"));
		assertThrows(PDFIOException.class, () -> m.init(new ByteArrayInputStream("no PDF".getBytes()),
				new DefaultPDFSignatureVerificationProfile(pki(false), "B-B"), TID));
		// After init has failed, the module counts as uninitialised, and verifying throws
		// InitException with an id ending in ":1".
		assertTrue(assertThrows(InitException.class, () -> m.verifySignature(null)).getUniqueId().endsWith(":1"));
		// an unknown target level fails the set-up of the signature validation
		ExtendedPDFSignatureVerificationException x = assertThrows(ExtendedPDFSignatureVerificationException.class,
				() -> run(level(0, signer), "B-X", pki(false), true));
		// The id ties the failure to the validator class, with the suffix ":1".
		assertEquals(PDFExtendedSignatureValidator.CLASS_NAME + ":1", x.getUniqueId());
	}

	@Test
	void padesBaselineLevels() throws Exception {
		// Each level index is built exactly to its own level, so every check passes and the found
		// level equals the target.
		for (int i = 0; i < LEVELS.length; i++) {
			ExtendedPDFSignatureVerificationResult r = pades(level(i, signer), LEVELS[i], pki(false));
			assertReport(Status.TOTAL_PASSED, null, r);
			assertLevel(AdESLevelValidationResult.PASSED, LEVELS[i], r);
			PDFSignatureVerificationResult basic = r.getPDFSignatureVerificationResult();
			assertEquals(CODE_SIGNATURE_VALID, basic.getSignatureValueVerificationCode().intValue());
			assertEquals(CertificateValidationResult.CODE_VALID, basic.getCertificateValidationResult().getCode());
		}
		// B-T by a document time-stamp over the signature
		ExtendedPDFSignatureVerificationResult r = pades(sign(level(0, signer), RFC3161, DOC_TIME_STAMP), "B-T",
				pki(false));
		assertReport(Status.TOTAL_PASSED, null, r);
		assertLevel(AdESLevelValidationResult.PASSED, "B-T", r);

		// each level on a PDF of the level below; B-B on an adbe.pkcs7.detached signature
		SubStatus[] lacking = { SubStatus.FORMAT_FAILURE, SubStatus.NO_POE, null, SubStatus.NO_POE };
		for (int i = 0; i < LEVELS.length; i++) {
			// At i = 0, a PKCS #7 signature lacks the PAdES attributes, so B-B fails its format
			// check and no level is found.
			byte[] pdf = i == 0 ? sign(empty(), PKCS7, cms(signer, false, false)) : level(i - 1, signer);
			r = pades(pdf, LEVELS[i], pki(false));
			assertReport(lacking[i] == null ? Status.TOTAL_PASSED : Status.INDETERMINATE, lacking[i], r);
			assertLevel(AdESLevelValidationResult.FAILED, i == 0 ? null : LEVELS[i - 1], r);
		}
	}

	@Test
	void byteRangeMustCoverTheRevision() throws Exception {
		// the byte range made to end 10 octets before its revision does, and the CMS made anew over it
		byte[] pdf = level(0, signer);
		String text = new String(pdf, StandardCharsets.ISO_8859_1);
		// "/ByteRange [" is 12 characters long, which is why parsing starts at from + 12.
		int from = text.lastIndexOf("/ByteRange ["), to = text.indexOf(']', from);
		int[] br = Arrays.stream(text.substring(from + 12, to).trim().split("\\s+")).mapToInt(Integer::parseInt).toArray();
		// With, say, [0 1000 19000 500], the text becomes "/ByteRange [0 1000 19000 490", padded
		// with spaces up to the old ']' so that no offset moves.
		String range = "/ByteRange [0 " + br[1] + " " + br[2] + " " + (br[3] - 10);
		System.arraycopy((range + " ".repeat(to - from - range.length())).getBytes(StandardCharsets.ISO_8859_1), 0, pdf,
				from, to - from);
		ByteArrayOutputStream signed = new ByteArrayOutputStream();
		signed.write(pdf, 0, br[1]);
		// The new CMS covers exactly the shortened range, including the rewritten range text, so
		// only the range's reach is at fault.
		signed.write(pdf, br[2], br[3] - 10);
		byte[] hex = Hex.encode(cms(signer, true, false).sign(signed.toByteArray()));
		// br[1] is where Contents begins; adding 1 skips its '<', and the hex overwrites the start
		// of the reserved digits.
		System.arraycopy(hex, 0, pdf, br[1] + 1, hex.length);
		PDFSignatureVerificationResult r = (PDFSignatureVerificationResult) run(pdf, "B-B", pki(false), false).get(0);
		assertEquals(CODE_SIGNATURE_INVALID, r.getSignatureValueVerificationCode().intValue());
		assertReport(Status.TOTAL_FAILED, SubStatus.SIG_CRYPTO_FAILURE, pades(pdf, "B-B", pki(false)));
	}

	@Test
	void documentTimeStampsCountForWhatTheyCover() throws Exception {
		// a document time-stamp over other octets neither proves the signature's time nor protects the DSS
		Value other = content -> stamp("other".getBytes()).getEncoded();
		ExtendedPDFSignatureVerificationResult r = pades(sign(level(0, signer), RFC3161, other), "B-T", pki(false));
		assertReport(Status.INDETERMINATE, SubStatus.NO_POE, r);
		assertLevel(AdESLevelValidationResult.FAILED, "B-B", r);
		// The DSS is already present, so B-LT is reached but the mismatched document time-stamp
		// gives no B-LTA.
		r = pades(sign(level(2, signer), RFC3161, other), "B-LTA", pki(false));
		assertReport(Status.INDETERMINATE, SubStatus.NO_POE, r);
		assertLevel(AdESLevelValidationResult.FAILED, "B-LT", r);
		// one before the DSS gives the signature's time but does not protect the DSS
		r = pades(dss(sign(level(0, signer), RFC3161, DOC_TIME_STAMP), new byte[][] { tsa.cert.getEncoded() },
				new byte[][] { crl.getEncoded() }), "B-LTA", pki(false));
		assertReport(Status.INDETERMINATE, SubStatus.NO_POE, r);
		assertLevel(AdESLevelValidationResult.FAILED, "B-LT", r);
	}

	@Test
	void validationDataFromTheDSS() throws Exception {
		// the signer's revocation is known only from the CRL in the DSS
		ExtendedPDFSignatureVerificationResult r = pades(level(2, revoked), "B-LT", pki(true));
		assertReport(Status.TOTAL_FAILED, SubStatus.REVOKED, r);
		assertLevel(AdESLevelValidationResult.PASSED, "B-LT", r);
		assertEquals(CertificateValidationResult.CODE_INVALID, r.getPDFSignatureVerificationResult()
				.getCertificateValidationResult().getCode());

		// OCSP responses instead of the CRL
		byte[] pdf = sign(empty(), CADES, cms(signer, true, true));
		byte[][] certs = { tsa.cert.getEncoded() };
		byte[][] ocsps = { RevocationTest.ocsp(root, signer.cert, null, tsa.cert, null).getEncoded() };
		// The empty CRLs array keeps the positions in order, so the OCSP response lands under
		// OCSPs.
		r = pades(dss(pdf, certs, new byte[0][], ocsps), "B-LT", pki(true));
		assertReport(Status.TOTAL_PASSED, null, r);
		assertLevel(AdESLevelValidationResult.PASSED, "B-LT", r);

		// no revocation data
		r = pades(dss(pdf, certs), "B-LT", pki(true));
		assertLevel(AdESLevelValidationResult.FAILED, "B-T", r);
		assertTrue(form(r).getMessage().startsWith("No revocation value"), form(r).getMessage());
	}
}
