/*
 * Builds CMS signatures, time-stamp tokens and CRLs with Bouncy Castle and runs them through
 * SecurityLayerVerificationModule, both for plain CMS verification and for checking CAdES baseline
 * levels B-B to B-LTA. setUp issues a root, a signer, a revoked certificate and a time-stamping
 * certificate, builds the root's CRL and configures the shared PKIFactory; pki() only builds
 * profiles that trust the root. Signatures grow by unsigned attributes added through addUnsigned:
 * a signature time-stamp, then certificate and revocation values, then an archive time-stamp. run
 * keeps the module's required order: init with signature and optional detached content, read the
 * content stream to its end, then verify.
 */
package iaik.server.modules.cmsverify;

import static org.junit.jupiter.api.Assertions.*;

import iaik.asn1.structures.AlgorithmID;
import iaik.esi.sva.SVAConstants.Status;
import iaik.esi.sva.SVAConstants.SubStatus;
import iaik.esi.sva.validation.ValidationReport;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.logging.impl.TransactionIdImpl;
import iaik.pki.DefaultPKIConfiguration;
import iaik.pki.GenericCertStoreParameters;
import iaik.pki.PKIFactory;
import iaik.pki.PKIProfile;
import iaik.pki.PKIResult;
import iaik.pki.TestCerts;
import iaik.pki.pathvalidation.ChainValidationResult;
import iaik.pki.pathvalidation.ValidationProfile;
import iaik.pki.revocation.RevocationProfile;
import iaik.pki.revocation.RevokedRevocationStatus;
import iaik.pki.store.certstore.CertStoreParameters;
import iaik.pki.store.truststore.TrustStoreProfile;
import iaik.server.cmspdfverify.CMSVerifyUtils;
import iaik.server.cmspdfverify.CertificateValidationResult;
import iaik.validation.results.AdESLevelValidationResult;
import iaik.validation.results.LevelPKIResultWrapper;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.esf.RevocationValues;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.CertificateList;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * CMS and CAdES verification through the module, on signatures, time-stamps and CRLs made here.
 */
public class CMSVerifyTest {

	public static final TransactionId TID = new TransactionIdImpl("cms");
	/**
	 * The signed bytes; archive() also hashes CONTENT as the content digest, so its archive stamp
	 * fits only signatures over CONTENT.
	 */
	static final byte[] CONTENT = "signed content".getBytes();
	/**
	 * Indexed by level(): index 0 is a plain signature, and each higher index adds one layer of
	 * unsigned attributes.
	 */
	public static final String[] LEVELS = { "B-B", "B-T", "B-LT", "B-LTA" };
	/**
	 * revoked appears on crl; tsa carries a critical extended key usage for time-stamping.
	 */
	public static TestCerts root, signer, tsa, revoked;
	public static X509CRL crl;
	/**
	 * Pre-incremented in stamp(), so the tokens get serials 1, 2, 3 and so on across the run.
	 */
	static long serial;

	@BeforeAll
	public static void setUp() throws Exception {
		root = TestCerts.root("CN=Root,O=CMS");
		signer = root.issue("CN=Signer,O=CMS", false);
		revoked = root.issue("CN=Revoked,O=CMS", false);
		// RFC 3161 requires a TSA certificate's timeStamping extended key usage to be critical.
		tsa = root.issue("CN=TSA,O=CMS", false, TestCerts.ext(Extension.extendedKeyUsage, true,
				new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping)));
		// thisUpdate a day back and nextUpdate a day ahead; only revoked is listed, as
		// keyCompromise.
		X509v2CRLBuilder b = new X509v2CRLBuilder(root.name(), TestCerts.days(-1));
		b.setNextUpdate(TestCerts.days(1));
		b.addCRLEntry(revoked.cert.getSerialNumber(), TestCerts.days(-1), CRLReason.keyCompromise);
		crl = new X509CRL(b.build(TestCerts.signer(root.keys.getPrivate())).getEncoded());
		// The factory is configured once here; tests only build profiles through pki().
		PKIFactory.getInstance().configure(new DefaultPKIConfiguration(new CertStoreParameters[] {
				new GenericCertStoreParameters("default", false, "memory") }), TID);
	}

	/**
	 * Trusts the root alone. The flag is handed to ValidationProfile and toggles revocation
	 * checking.
	 */
	public static PKIProfile pki(boolean revocationChecking) {
		return new PKIProfile(new TrustStoreProfile(new X509Certificate[] { root.cert }), new ValidationProfile(
				revocationChecking), new RevocationProfile(), 0, false);
	}

	public static byte[] sha256(byte[] data) throws Exception {
		return MessageDigest.getInstance("SHA-256").digest(data);
	}

	/** signed attributes: content-type, signing-time, message-digest and, if certRef, signing-certificate-v2 */
	static CMSSignedData sign(TestCerts who, boolean attached, boolean certRef) throws Exception {
		// Always includes a signing time; certRef decides whether a signing-certificate-v2 naming
		// the signer's own certificate is added.
		return sign(who, certRef ? who : null, CONTENT, attached, true);
	}

	/**
	 * A CMS of the signer over the content: content-type, message-digest, signing-time if asked and,
	 * if ref is given, a signing-certificate-v2 of ref.
	 */
	public static CMSSignedData sign(TestCerts who, TestCerts ref, byte[] content, boolean attached,
			boolean signingTime) throws Exception {
		// Holds only the extra signed attributes; content-type, message-digest and signing-time
		// are added by the table generator itself.
		ASN1EncodableVector signed = new ASN1EncodableVector();
		if (ref != null) {
			// The ESSCertIDv2 holds a SHA-256 hash of ref's whole DER certificate, SHA-256 being
			// ESSCertIDv2's default algorithm.
			signed.add(attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2, new SigningCertificateV2(
					new ESSCertIDv2(sha256(ref.cert.getEncoded())))));
		}
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
				.setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(new AttributeTable(signed)) {
					// Overrides the standard table so that signing-time can be dropped when
					// signingTime is false; the other standard attributes stay.
					protected Hashtable createStandardAttributeTable(Map params) {
						Hashtable table = super.createStandardAttributeTable(params);
						if (!signingTime) {
							table.remove(CMSAttributes.signingTime);
						}
						return table;
					}
				}).build(TestCerts.signer(who.keys.getPrivate()), who.cert));
		// Only the signer's certificate is embedded; the root reaches the verifier through the
		// trust store.
		gen.addCertificates(new JcaCertStore(Arrays.asList(who.cert)));
		// attached true encapsulates the content; false gives a detached signature whose content
		// must be handed to init separately.
		return gen.generate(new CMSProcessableByteArray(content), attached);
	}

	public static SignerInformation signerInfo(CMSSignedData sd) {
		// Takes the first signer info; the signatures and tokens built here have one each.
		return sd.getSignerInfos().getSigners().iterator().next();
	}

	public static CMSSignedData addUnsigned(CMSSignedData sd, Attribute... attrs) {
		SignerInformation si = signerInfo(sd);
		// Starts from the existing unsigned attributes, or none, and appends attrs after them in
		// order.
		ASN1EncodableVector v = si.getUnsignedAttributes() == null ? new ASN1EncodableVector() : si
				.getUnsignedAttributes().toASN1EncodableVector();
		for (Attribute a : attrs) {
			v.add(a);
		}
		// Both replace calls return new objects, so callers must keep the returned CMSSignedData.
		return CMSSignedData.replaceSigners(sd, new SignerInformationStore(SignerInformation.replaceUnsignedAttributes(
				si, new AttributeTable(v))));
	}

	/** a token of the TSA over the SHA-256 hash of the data */
	public static TimeStampToken stamp(byte[] data) throws Exception {
		return stamp(data, new Date());
	}

	/** a token of the TSA over the SHA-256 hash of the data, made at the time */
	public static TimeStampToken stamp(byte[] data, Date time) throws Exception {
		// The token is signed with SHA256withECDSA by the TSA key. The SHA-1 digest calculator
		// serves the signing-certificate reference, and the third argument sets the policy OID.
		TimeStampTokenGenerator gen = new TimeStampTokenGenerator(new JcaSimpleSignerInfoGeneratorBuilder().build(
				"SHA256withECDSA", tsa.keys.getPrivate(), tsa.cert), new JcaDigestCalculatorProviderBuilder().build().get(
				new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1)), new ASN1ObjectIdentifier("1.2.3.4"));
		gen.addCertificates(new JcaCertStore(Arrays.asList(tsa.cert)));
		TimeStampRequestGenerator request = new TimeStampRequestGenerator();
		// With certReq set, the generator puts the TSA certificate added above into the token.
		request.setCertReq(true);
		// The message imprint is SHA-256 of data, and genTime is the given time.
		return gen.generate(request.generate(TSPAlgorithms.SHA256, sha256(data)), BigInteger
				.valueOf(++serial), time);
	}

	public static Attribute attribute(ASN1ObjectIdentifier type, ASN1Encodable value) {
		// A CMS attribute whose value set holds exactly one value.
		return new Attribute(type, new DERSet(value));
	}

	/**
	 * A signature of LEVELS[level]: signature-time-stamp from B-T, certificate and revocation values
	 * (the TSA certificate, the root's CRL) from B-LT, archive-time-stamp-v3 at B-LTA.
	 */
	static CMSSignedData level(int level, TestCerts who) throws Exception {
		CMSSignedData sd = sign(who, true, true);
		// Level 1 (B-T) stamps the signature value bytes, as a signature time-stamp covers the
		// signature, not the content.
		if (level >= 1) {
			sd = addUnsigned(sd, attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, stamp(
					signerInfo(sd).getSignature()).toCMSSignedData().toASN1Structure()));
		}
		if (level >= 2) {
			// certValues holds only the TSA certificate and revocationValues only the root's CRL;
			// the signer's certificate is already in the certificates field.
			sd = addUnsigned(sd, attribute(PKCSObjectIdentifiers.id_aa_ets_certValues, new DERSequence(Certificate
					.getInstance(tsa.cert.getEncoded()))), attribute(PKCSObjectIdentifiers.id_aa_ets_revocationValues,
					new RevocationValues(new CertificateList[] { CertificateList.getInstance(crl.getEncoded()) }, null, null)));
		}
		// Level 3 (B-LTA) adds the archive stamp on top of the level 2 signature.
		return level >= 3 ? archive(sd) : sd;
	}

	/** adds an archive-time-stamp-v3 computed after EN 319 122-1, 5.5.3 */
	static CMSSignedData archive(CMSSignedData sd) throws Exception {
		org.bouncycastle.asn1.cms.SignerInfo s = signerInfo(sd).toASN1Structure();
		// The index has three sequences: a hash of the static signer's certificate whatever
		// certificate signed sd, an empty one for CRLs, and a hash of the unsigned attributes as
		// they stand before the archive stamp.
		ASN1Encodable index = new DERSequence(new ASN1Encodable[] {
				new DERSequence(new DEROctetString(sha256(signer.cert.getEncoded()))), new DERSequence(),
				new DERSequence(new DEROctetString(sha256(s.getUnauthenticatedAttributes().getEncoded()))) });
		// The stamped bytes are the content type OID, the content hash, the SignerInfo fields in
		// order, then the index, each DER-encoded; a verifier rebuilding them in another order
		// gets a different hash.
		ByteArrayOutputStream in = new ByteArrayOutputStream();
		in.write(CMSObjectIdentifiers.data.getEncoded());
		in.write(sha256(CONTENT));
		for (ASN1Encodable e : new ASN1Encodable[] { s.getVersion(), s.getSID(), s.getDigestAlgorithm(),
				new DERTaggedObject(false, 0, s.getAuthenticatedAttributes()), s.getDigestEncryptionAlgorithm(),
				s.getEncryptedDigest(), index }) {
			in.write(e.toASN1Primitive().getEncoded(ASN1Encoding.DER));
		}
		// stamp() hashes this concatenation again with SHA-256 for the message imprint.
		CMSSignedData token = stamp(in.toByteArray()).toCMSSignedData();
		// The index is attached to the token's own signer info so a verifier can see which
		// attributes were covered.
		token = addUnsigned(token, attribute(new ASN1ObjectIdentifier("0.4.0.19122.1.5"), index));
		// Appended last, after the unsigned attributes whose hash went into the index, so the
		// stamp covers each of them.
		return addUnsigned(sd, attribute(new ASN1ObjectIdentifier("0.4.0.1733.2.4"), token.toASN1Structure()));
	}

	static SecurityLayerVerificationModule init(byte[] signature, byte[] data, String level, PKIProfile pki)
			throws Exception {
		SecurityLayerVerificationModule m = new SecurityLayerVerificationModule();
		m.setLog(LogFactory.getLog("cms"));
		// A null data stream is passed for attached signatures; the profile carries the PKI
		// profile and the target level.
		m.init(new ByteArrayInputStream(signature), data == null ? null : new ByteArrayInputStream(data),
				new DefaultCMSSignatureVerificationProfile(pki, level), TID);
		return m;
	}

	/** the module's results, after reading its content stream */
	static List run(CMSSignedData sd, byte[] data, String level, PKIProfile pki, boolean cades) throws Exception {
		SecurityLayerVerificationModule m = init(sd.getEncoded(), data, level, pki);
		// Reads the content stream to its end before verifying; initAndVerifyErrors shows that
		// verifying before asking for the stream throws.
		m.getInputStream().transferTo(OutputStream.nullOutputStream());
		// cades picks between the CAdES path and the plain CMS path; both are given null.
		return cades ? m.verifyCAdESSignature(null) : m.verifySignature(null);
	}

	static DefaultCMSSignatureVerificationResult basic(CMSSignedData sd, byte[] data, PKIProfile pki) throws Exception {
		List results = run(sd, data, "B-B", pki, false);
		// One result is expected for the single signer.
		assertEquals(1, results.size());
		return (DefaultCMSSignatureVerificationResult) results.get(0);
	}

	static ExtendedCMSSignatureVerificationResult cades(CMSSignedData sd, String level, PKIProfile pki)
			throws Exception {
		// data is null, so only attached signatures can go through this path.
		return (ExtendedCMSSignatureVerificationResult) run(sd, null, level, pki, true).get(0);
	}

	static AdESLevelValidationResult form(ExtendedCMSSignatureVerificationResult r) {
		return r.getAdESFormVerificationResult().getAdESLevelValidationResult();
	}

	static void assertReport(Status status, SubStatus subStatus, ExtendedCMSSignatureVerificationResult r) {
		// The report's text becomes the failure message, so a mismatch shows the whole report.
		ValidationReport report = r.getExtendedValidationReport();
		assertEquals(status, report.getStatus(), report.toString());
		assertEquals(subStatus, report.getSubStatus(), report.toString());
	}

	@Test
	void basicVerificationAttachedAndDetached() throws Exception {
		for (CMSSignedData sd : new CMSSignedData[] { sign(signer, true, true), sign(signer, false, true) }) {
			// Set a minute back, so a signing time taken at signature creation is after it even
			// with small clock steps.
			Date before = new Date(System.currentTimeMillis() - 60000);
			// The detached signature needs CONTENT passed separately; the attached one gets null.
			DefaultCMSSignatureVerificationResult r = basic(sd, sd.isDetachedSignature() ? CONTENT : null, pki(false));
			assertEquals("SHA256withECDSA", r.getSignatureAlgorithmName());
			assertEquals(SecurityLayerVerificationModule.SIGNATURE_VALID, r.getSignatureValueVerificationCode().intValue());
			assertTrue(r.getSigningTime().after(before));
			assertEquals(signer.cert, r.getSignerCertificate());
			assertEquals(CertificateValidationResult.CODE_VALID, r.getCertificateValidationResult().getCode());
			assertNull(r.getError());
		}
	}

	@Test
	void changedContentOrSignatureAndUntrustedSigner() throws Exception {
		CMSSignedData detached = sign(signer, false, true);
		// Content other than what was signed gives a hash failure, not a signature value failure.
		assertEquals(SecurityLayerVerificationModule.SIGNATURE_HASH_FAILURE, basic(detached, "changed".getBytes(),
				pki(false)).getSignatureValueVerificationCode().intValue());
		// the signature value ends the DER encoding of an attached signature without unsigned attributes
		byte[] der = sign(signer, true, true).getEncoded(ASN1Encoding.DER);
		// Flips the last bit of the signature value, leaving a parseable CMS.
		der[der.length - 1] ^= 1;
		DefaultCMSSignatureVerificationResult r = basic(new CMSSignedData(der), null, pki(false));
		assertEquals(SecurityLayerVerificationModule.SIGNATURE_VALUE_FAILURE, r.getSignatureValueVerificationCode()
				.intValue());

		// A signer under a root that is not trusted: the signature value checks out but the chain
		// does not.
		TestCerts stranger = TestCerts.root("CN=Other,O=CMS").issue("CN=Stranger,O=CMS", false);
		r = basic(sign(stranger, true, true), null, pki(false));
		assertEquals(SecurityLayerVerificationModule.SIGNATURE_VALID, r.getSignatureValueVerificationCode().intValue());
		CertificateValidationResult c = r.getCertificateValidationResult();
		assertEquals(CertificateValidationResult.CODE_INVALID, c.getCode());
		assertEquals("No trusted certificate chain found", c.getMessage());
		assertFalse(c.getPKIResult().isCertificateValid());

		// a signer revoked on the CRL that its distribution point names, with revocation checking on
		File file = File.createTempFile("cms", ".crl");
		file.deleteOnExit();
		TestCerts gone = root.issue("CN=Gone,O=CMS", false, TestCerts.ext(Extension.cRLDistributionPoints, false,
				new CRLDistPoint(new DistributionPoint[] { new DistributionPoint(new DistributionPointName(
						new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, file.toURI().toString()))),
						null, null) })));
		X509v2CRLBuilder b = new X509v2CRLBuilder(root.name(), TestCerts.days(-1));
		b.setNextUpdate(TestCerts.days(1));
		b.addCRLEntry(gone.cert.getSerialNumber(), TestCerts.days(-1), CRLReason.keyCompromise);
		// The CRL is written before validation; it lists gone as keyCompromise.
		Files.write(file.toPath(), b.build(TestCerts.signer(root.keys.getPrivate())).getEncoded());
		// pki(true) enables revocation checking, so the distribution point is consulted.
		c = basic(sign(gone, true, true), null, pki(true)).getCertificateValidationResult();
		assertEquals(CertificateValidationResult.CODE_INVALID, c.getCode());
		assertTrue(((ChainValidationResult) c.getPKIResult().getValidationResult()).getRevocationStatus()
				instanceof RevokedRevocationStatus, c.getMessage());
	}

	@Test
	void initAndVerifyErrors() throws Exception {
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		// A CMS with encapsulated content but no signer infos at all.
		CMSSignedData none = gen.generate(new CMSProcessableByteArray(CONTENT), true);
		CMSSignatureVerificationException e = assertThrows(CMSSignatureVerificationException.class, () -> run(none,
				null, "B-B", pki(false), false));
		// Verifying it fails with the module's id suffix ":17".
		assertEquals(SecurityLayerVerificationModule.class.getName() + ":17", e.getUniqueId());
		byte[] attached = sign(signer, true, true).getEncoded();
		byte[] detached = sign(signer, false, true).getEncoded();
		// Attached content plus separate data fails at init with ":3"; detached without data fails
		// with ":2".
		assertTrue(assertThrows(InitException.class, () -> init(attached, CONTENT, "B-B", pki(false))).getUniqueId()
				.endsWith(":3"));
		assertTrue(assertThrows(InitException.class, () -> init(detached, null, "B-B", pki(false))).getUniqueId()
				.endsWith(":2"));
		// Bytes that are not CMS fail parsing with ":5".
		assertTrue(assertThrows(CMSSignatureParsingException.class, () -> init(CONTENT, null, "B-B", pki(false)))
				.getUniqueId().endsWith(":5"));
		// verifying before the content stream was asked for
		SecurityLayerVerificationModule m = init(attached, null, "B-B", pki(false));
		// init alone without reading getInputStream makes verifySignature throw with ":8".
		assertTrue(assertThrows(InitException.class, () -> m.verifySignature(null)).getUniqueId().endsWith(":8"));
		// an unknown target level
		ExtendedCMSSignatureVerificationException x = assertThrows(ExtendedCMSSignatureVerificationException.class,
				() -> run(new CMSSignedData(attached), null, "B-X", pki(false), true));
		// An unknown target level is rejected by VerifyExtendedCMSSignature, not by the module.
		assertEquals(VerifyExtendedCMSSignature.class.getName() + ":2", x.getUniqueId());
	}

	@Test
	void algorithmNames() {
		// Each row is a digest OID, a signature OID and the expected name, or null when the pair
		// has no entry; the first two rows map different signature OIDs to one name.
		String[][] cases = { { "2.16.840.1.101.3.4.2.1", "1.2.840.113549.1.1.1", "SHA256withRSA" },
				{ "2.16.840.1.101.3.4.2.1", "1.2.840.113549.1.1.11", "SHA256withRSA" },
				{ "2.16.840.1.101.3.4.2.2", "1.2.840.10045.4.3.3", "SHA384withECDSA" },
				{ "1.3.14.3.2.26", "1.2.840.10040.4.1", "SHA1withDSA" },
				{ "2.16.840.1.101.3.4.2.3", "1.2.840.113549.1.1.10", "SHA512withRSAandMGF1" },
				{ "2.16.840.1.101.3.4.2.3", "1.3.101.112", "Ed25519" },
				// digest and signature algorithm that don't belong together, and the pair reversed
				{ "2.16.840.1.101.3.4.2.1", "1.2.840.10045.4.3.3", null },
				{ "1.2.840.113549.1.1.1", "2.16.840.1.101.3.4.2.1", null } };
		for (String[] c : cases) {
			// The map key is a two-element list in digest, signature order, so the reversed last
			// row is a different key.
			List key = Arrays.asList(new AlgorithmID(new AlgorithmIdentifier(new ASN1ObjectIdentifier(c[0]))),
					new AlgorithmID(new AlgorithmIdentifier(new ASN1ObjectIdentifier(c[1]))));
			assertEquals(c[2], CMSVerifyUtils.getAlgorithmNamesMap().get(key), c[0] + " " + c[1]);
		}
	}

	@Test
	void cadesBaselineLevels() throws Exception {
		// Each level signed and checked at its own target must pass, and the level found must
		// equal the target.
		for (int i = 0; i < LEVELS.length; i++) {
			ExtendedCMSSignatureVerificationResult r = cades(level(i, signer), LEVELS[i], pki(false));
			assertReport(Status.TOTAL_PASSED, null, r);
			assertEquals(AdESLevelValidationResult.PASSED, form(r).getResultCode(), form(r).getMessage());
			assertEquals(LEVELS[i], form(r).getLevelFound());
			assertEquals(SecurityLayerVerificationModule.SIGNATURE_VALID, r.getCMSSignatureVerificationResult()
					.getSignatureValueVerificationCode().intValue());
			assertEquals(CertificateValidationResult.CODE_VALID, r.getCMSSignatureVerificationResult()
					.getCertificateValidationResult().getCode());
		}
		// each level on a signature of the level below; B-T and B-LT share the validation with time
		SubStatus[] lacking = { SubStatus.FORMAT_FAILURE, SubStatus.NO_POE, null, SubStatus.NO_POE };
		for (int i = 0; i < LEVELS.length; i++) {
			// For B-B, a signature lacking signing-certificate-v2; otherwise the full signature of
			// the level below.
			CMSSignedData sd = i == 0 ? sign(signer, true, false) : level(i - 1, signer);
			ExtendedCMSSignatureVerificationResult r = cades(sd, LEVELS[i], pki(false));
			assertReport(lacking[i] == null ? Status.TOTAL_PASSED : Status.INDETERMINATE, lacking[i], r);
			assertEquals(AdESLevelValidationResult.FAILED, form(r).getResultCode());
			// The level found is the one below the target, and none for B-B.
			assertEquals(i == 0 ? null : LEVELS[i - 1], form(r).getLevelFound());
		}
	}

	@Test
	void levelRequirementsLookAtTheContent() throws Exception {
		// signing-certificate-v2 of another certificate
		ExtendedCMSSignatureVerificationResult r = cades(sign(signer, tsa, CONTENT, true, true), "B-B", pki(false));
		assertReport(Status.INDETERMINATE, SubStatus.NO_SIGNING_CERTIFICATE_FOUND, r);
		assertEquals(AdESLevelValidationResult.FAILED, form(r).getResultCode());

		// a time-stamp over the content instead of the signature value
		CMSSignedData sd = addUnsigned(sign(signer, true, true), attribute(
				PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, stamp(CONTENT).toCMSSignedData().toASN1Structure()));
		// A token over CONTENT is no proof of existence for the signature value, so only B-B is
		// found.
		r = cades(sd, "B-T", pki(false));
		assertReport(Status.INDETERMINATE, SubStatus.NO_POE, r);
		assertEquals("B-B", form(r).getLevelFound());

		// an archive-time-stamp-v3 of another signature
		ASN1ObjectIdentifier ats = new ASN1ObjectIdentifier("0.4.0.1733.2.4");
		// level(2, signer) runs twice and makes two separate signatures, so the archive stamp
		// taken from the second does not fit the first.
		r = cades(addUnsigned(level(2, signer), signerInfo(archive(level(2, signer))).getUnsignedAttributes().get(ats)),
				"B-LTA", pki(false));
		assertReport(Status.INDETERMINATE, SubStatus.NO_POE, r);
		assertEquals("B-LT", form(r).getLevelFound());
	}

	@Test
	void certificateResultTakenFromTheExtendedValidation() throws Exception {
		ExtendedCMSSignatureVerificationResult r = cades(level(0, signer), "B-B", pki(false));
		PKIResult certResult = r.getCMSSignatureVerificationResult().getCertificateValidationResult().getPKIResult();
		LevelPKIResultWrapper levelResult = form(r).getAdESPKIResults().getSignersCertificatePKIResult();
		// The AdES level check reuses the certificate PKIResult from the CMS verification, the
		// same object.
		assertTrue(levelResult.isReused());
		assertSame(certResult, levelResult.getPkiResult());

		// the signer's revocation is known only from the CRL in the signature's revocation values
		r = cades(level(2, revoked), "B-LT", pki(true));
		// The report fails with REVOKED while the B-LT form check still passes; revoked has no
		// distribution point of its own.
		assertReport(Status.TOTAL_FAILED, SubStatus.REVOKED, r);
		assertEquals(AdESLevelValidationResult.PASSED, form(r).getResultCode());
		CertificateValidationResult c = r.getCMSSignatureVerificationResult().getCertificateValidationResult();
		assertEquals(CertificateValidationResult.CODE_INVALID, c.getCode());
		assertTrue(((ChainValidationResult) c.getPKIResult().getValidationResult()).getRevocationStatus()
				instanceof RevokedRevocationStatus);
	}
}
