/*
 * Runs XML signatures and XAdES signatures through SecurityLayerVerificationModule and checks
 * their results. Each test builds a signature with XAdESPropertiesTest.Signed, passes its bytes to
 * run, and reads the one result back through basic or xades. The signer, tsa and root
 * certificates, TID, pki and LEVELS are statically imported from CMSVerifyTest, so its setup has
 * to run before any test. assertResult checks the status and sub-status of the extended validation
 * report, then the level that the level check reached.
 */
package iaik.server.modules.xmlverify;

import static iaik.server.modules.cmsverify.CMSVerifyTest.*;
import static org.junit.jupiter.api.Assertions.*;

import iaik.esi.sva.SVAConstants.Status;
import iaik.esi.sva.SVAConstants.SubStatus;
import iaik.esi.sva.validation.ValidationReport;
import iaik.logging.LogFactory;
import iaik.pki.PKIProfile;
import iaik.pki.TestCerts;
import iaik.server.cmspdfverify.BasicSignatureVerificationResult;
import iaik.server.cmspdfverify.CertificateValidationResult;
import iaik.server.modules.cmsverify.CMSVerifyTest;
import iaik.validation.results.AdESLevelValidationResult;
import iaik.xml.crypto.xades.XAdESTimeStamp;
import iaik.xml.crypto.xades.impl.dom.properties.XAdESPropertiesTest;
import iaik.xml.crypto.xades.impl.dom.properties.XAdESPropertiesTest.Signed;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;

import javax.xml.crypto.dsig.SignatureMethod;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * XML signature and XAdES verification through the module, on signatures made with the
 * provider's factories (XAdESPropertiesTest.Signed) and the certificates of CMSVerifyTest.
 */
public class XMLVerifyTest {

	/**
	 * Runs once before any test, so this class also works when CMSVerifyTest itself has not run in
	 * the same JVM.
	 */
	@BeforeAll
	static void certs() throws Exception {
		CMSVerifyTest.setUp();
	}

	/**
	 * Builds a new module on every call, so no state passes from one verification to the next. The
	 * profile carries the PKI profile and the target level string. The flag picks
	 * verifyXAdESSignature or verifySignature, and both are called with null.
	 */
	static List run(byte[] xml, String level, PKIProfile pki, boolean xades) throws Exception {
		SecurityLayerVerificationModule m = new SecurityLayerVerificationModule();
		m.setLog(LogFactory.getLog("xml"));
		m.init(new ByteArrayInputStream(xml), new XMLSignatureVerificationProfile(pki, level), TID);
		return xades ? m.verifyXAdESSignature(null) : m.verifySignature(null);
	}

	/**
	 * Plain verification at target level B-B against pki(false), where each test document holds
	 * exactly one signature.
	 */
	static XMLSignatureVerificationResult basic(byte[] xml) throws Exception {
		List results = run(xml, "B-B", pki(false), false);
		assertEquals(1, results.size());
		return (XMLSignatureVerificationResult) results.get(0);
	}

	static ExtendedXMLSignatureVerificationResult xades(Signed s, String level) throws Exception {
		// Takes the first result without checking the size, unlike basic.
		return (ExtendedXMLSignatureVerificationResult) run(s.xml(), level, pki(false), true).get(0);
	}

	static AdESLevelValidationResult form(ExtendedXMLSignatureVerificationResult r) {
		return r.getAdESFormVerificationResult().getAdESLevelValidationResult();
	}

	/** the signature validation's report, and the level found by the level check */
	static void assertResult(Status status, SubStatus subStatus, String levelFound, ExtendedXMLSignatureVerificationResult r) {
		ValidationReport report = r.getExtendedValidationReport();
		// The whole report is the failure message, so a failing test shows every check in it.
		assertEquals(status, report.getStatus(), report.toString());
		assertEquals(subStatus, report.getSubStatus(), report.toString());
		// levelFound is null when no level was reached at all.
		assertEquals(levelFound, form(r).getLevelFound(), form(r).getMessage());
	}

	@Test
	void coreValidationAndCertificateResult() throws Exception {
		// The second constructor argument is the certificate placed in SigningCertificateV2, and a
		// true third argument gives a plain XMLDSig signature.
		Signed s = new Signed(signer, signer, false);
		XMLSignatureVerificationResult r = basic(s.xml());
		assertEquals(SignatureMethod.ECDSA_SHA256, r.getSignatureAlgorithmName());
		assertEquals(BasicSignatureVerificationResult.CODE_SIGNATURE_VALID, r.getSignatureValueVerificationCode().intValue());
		// Compares at second precision because integer division by 1000 drops the milliseconds;
		// for example 1234 ms and 1999 ms both give 1.
		assertEquals(s.sig.getQualifyingProperties().getSigningTime().getTime() / 1000, r.getSigningTime().getTime() / 1000);
		assertEquals(signer.cert, r.getCertificateValidationResult().getCertificate());
		assertEquals(CertificateValidationResult.CODE_VALID, r.getCertificateValidationResult().getCode());

		// changed content fails the reference that covers it
		byte[] changed = new String(s.xml(), StandardCharsets.UTF_8).replace("signed content", "signed Content")
				.getBytes(StandardCharsets.UTF_8);
		// One changed letter breaks the digest of the covering reference, but the signer
		// certificate still validates.
		r = basic(changed);
		assertEquals(BasicSignatureVerificationResult.CODE_SIGNATURE_INVALID, r.getSignatureValueVerificationCode().intValue());
		assertEquals(CertificateValidationResult.CODE_VALID, r.getCertificateValidationResult().getCode());
		// The XAdES path reports the same tampering as TOTAL_FAILED with HASH_FAILURE, yet the
		// level check still finds B-B.
		ExtendedXMLSignatureVerificationResult x = (ExtendedXMLSignatureVerificationResult) run(changed, "B-B", pki(false),
				true).get(0);
		assertResult(Status.TOTAL_FAILED, SubStatus.HASH_FAILURE, "B-B", x);

		// a signer the PKI module does not trust
		TestCerts stranger = TestCerts.root("CN=Other,O=XML").issue("CN=Stranger,O=XML", false);
		// The stranger chains to its own new root, which pki(false) does not hold.
		CertificateValidationResult c = basic(new Signed(stranger, stranger, false).xml()).getCertificateValidationResult();
		assertEquals(CertificateValidationResult.CODE_INVALID, c.getCode());
		assertEquals("No trusted certificate chain found", c.getMessage());
	}

	@Test
	void xadesBaselineLevels() throws Exception {
		// A signature built to level i, checked against target LEVELS[i], passes with no
		// sub-status.
		for (int i = 0; i < LEVELS.length; i++) {
			ExtendedXMLSignatureVerificationResult r = xades(new Signed(signer, signer, false).level(i), LEVELS[i]);
			assertResult(Status.TOTAL_PASSED, null, LEVELS[i], r);
			assertEquals(AdESLevelValidationResult.PASSED, form(r).getResultCode());
			assertEquals(BasicSignatureVerificationResult.CODE_SIGNATURE_VALID, r.getXMLSignatureVerificationResult()
					.getSignatureValueVerificationCode().intValue());
		}
		// each level on a signature of the level below (B-B: without SigningCertificateV2)
		SubStatus[] lacking = { SubStatus.FORMAT_FAILURE, SubStatus.NO_POE, null, SubStatus.NO_POE };
		// At i = 0 the signature has no SigningCertificateV2, so no level is found; otherwise a
		// level i-1 signature is found at LEVELS[i-1]. For example, at i = 2 the report is still
		// TOTAL_PASSED with a null sub-status, while the level check gives FAILED.
		for (int i = 0; i < LEVELS.length; i++) {
			Signed s = i == 0 ? new Signed(signer, null, false) : new Signed(signer, signer, false).level(i - 1);
			ExtendedXMLSignatureVerificationResult r = xades(s, LEVELS[i]);
			assertResult(lacking[i] == null ? Status.TOTAL_PASSED : Status.INDETERMINATE, lacking[i], i == 0 ? null
					: LEVELS[i - 1], r);
			assertEquals(AdESLevelValidationResult.FAILED, form(r).getResultCode());
		}
		// a plain XMLDSig signature
		ExtendedXMLSignatureVerificationResult r = xades(new Signed(signer, null, true), "B-T");
		// Without XAdES properties the report is an ERROR named for that, even though the
		// certificate check underneath succeeds.
		assertEquals("No XAdES properties", r.getExtendedValidationReport().getName());
		assertEquals(Status.ERROR, r.getExtendedValidationReport().getStatus());
		assertEquals(AdESLevelValidationResult.ERROR, form(r).getResultCode());
		assertEquals(CertificateValidationResult.CODE_VALID, r.getXMLSignatureVerificationResult()
				.getCertificateValidationResult().getCode());
	}

	@Test
	void levelRules() throws Exception {
		// a SigningCertificateV2 of another certificate
		assertResult(Status.INDETERMINATE, SubStatus.NO_SIGNING_CERTIFICATE_FOUND, null, xades(new Signed(signer, tsa,
				false), "B-B"));

		// a SignatureTimeStamp over the content instead of the canonicalized SignatureValue
		Signed s = new Signed(signer, signer, false);
		// The time stamp covers the content bytes rather than the signature value, so it proves no
		// existence, and the level stays B-B.
		s.stamp(XAdESPropertiesTest.QPF.newSignatureTimeStamp(null, "ts"), "signed content".getBytes(), new Date());
		assertResult(Status.INDETERMINATE, SubStatus.NO_POE, "B-B", xades(s, "B-T"));

		// an ArchiveTimeStamp older than the SignatureTimeStamp
		s = new Signed(signer, signer, false).level(2);
		// The archive time stamp is dated 3600000 ms, one hour, before now, which puts it earlier
		// than the level 2 signature's SignatureTimeStamp. The level check still reports B-LTA,
		// and the ordering failure appears only in the report.
		s.stamp(XAdESPropertiesTest.QPF.newArchiveTimeStamp(null, "ats"), null, new Date(System.currentTimeMillis() - 3600000));
		assertResult(Status.INDETERMINATE, SubStatus.TIMESTAMP_ORDER_FAILURE, "B-LTA", xades(s, "B-LTA"));

		// an ArchiveTimeStamp over the data before a property that is now before it
		s = new Signed(signer, signer, false).level(2);
		XAdESTimeStamp ats = XAdESPropertiesTest.QPF.newArchiveTimeStamp(null, "ats");
		// The time-stamped data is taken before the CertificateValues is added, so the stamp no
		// longer matches the signature's current data and the level falls back to B-LT.
		byte[] before = ats.getTimeStampedData(s.sig, s.ctx);
		s.add(XAdESPropertiesTest.QPF.newCertificateValues(List.of(root.cert), null));
		s.stamp(ats, before, new Date());
		assertResult(Status.INDETERMINATE, SubStatus.NO_POE, "B-LT", xades(s, "B-LTA"));

		// an unknown target level
		ExtendedXMLSignatureVerificationException e = assertThrows(ExtendedXMLSignatureVerificationException.class,
				() -> xades(new Signed(signer, signer, false), "B-X"));
		// An unknown target level throws instead of returning a result, and the unique id names
		// the validator class with suffix 1.
		assertEquals(XMLExtendedSignatureValidator.CLASS_NAME + ":1", e.getUniqueId());
	}
}
