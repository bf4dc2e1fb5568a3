/*
 * Command-line tool that loads a trusted root certificate, configures the PKIFactory singleton
 * with one writeable memory cert store, and then either validates a certificate chain or verifies
 * a CMS, PDF or XML signature. run checks the arguments and builds a PKIProfile whose only trust
 * anchor is the root. It then branches on the first argument and on the signature file's suffix.
 * cms, pdf and xml each initialise a library verification module with that profile and the
 * requested AdES level, and pass every per-signature result to print, which writes it to standard
 * output.
 */
package example;

import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.logging.impl.TransactionIdImpl;
import iaik.pki.DefaultPKIConfiguration;
import iaik.pki.GenericCertStoreParameters;
import iaik.pki.PKIFactory;
import iaik.pki.PKIProfile;
import iaik.pki.PKIResult;
import iaik.pki.pathvalidation.ValidationProfile;
import iaik.pki.revocation.RevocationProfile;
import iaik.pki.store.certstore.CertStoreParameters;
import iaik.pki.store.truststore.TrustStoreProfile;
import iaik.server.cmspdfverify.BasicSignatureVerificationResult;
import iaik.server.cmspdfverify.CertificateValidationResult;
import iaik.server.modules.AdESFormVerificationResult;
import iaik.server.modules.cmsverify.DefaultCMSSignatureVerificationProfile;
import iaik.server.modules.cmsverify.ExtendedCMSSignatureVerificationResult;
import iaik.server.modules.cmsverify.SecurityLayerVerificationModule;
import iaik.server.modules.pdfverify.DefaultPDFSignatureVerificationProfile;
import iaik.server.modules.pdfverify.ExtendedPDFSignatureVerificationResult;
import iaik.server.modules.pdfverify.PDFSignatureVerificationModule;
import iaik.server.modules.pdfverify.PDFSignatureVerificationModuleFactory;
import iaik.server.modules.xmlverify.ExtendedXMLSignatureVerificationResult;
import iaik.server.modules.xmlverify.XMLSignatureVerificationProfile;
import iaik.x509.X509Certificate;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Validates a signer against a trusted root with the library's verification modules:
 *   verify <root.pem|der> <signature.p7s|.pdf|.xml> [data file of a detached CMS signature] [level]
 *   validate <root> <certificate> [intermediate...]
 */
public class VerifyExample {

	/**
	 * One transaction id, shared by the configuration, the PKI module and every verification
	 * module, so all their log entries carry the same id.
	 */
	static final TransactionId TID = new TransactionIdImpl("example");

	/**
	 * Any exception becomes a one-line message on stderr and exit status 1; a usage error exits
	 * earlier, from run, with status 2.
	 */
	public static void main(String[] args) {
		try {
			run(args);
		} catch (Exception e) {
			System.err.println("error: " + e.getMessage());
			System.exit(1);
		}
	}

	static void run(String[] args) throws Exception {
		// Both commands need a command word, the root and one more file. Any first word other than
		// "validate" is treated as verify.
		if (args.length < 3) {
			System.err.println("usage: verify <root> <signature.p7s|.pdf|.xml> [data] [B-B|B-T|B-LT|B-LTA]\n"
					+ "       validate <root> <certificate> [intermediate...]");
			System.exit(2);
		}
		// Configures the same single memory store that getPKIConfiguration would otherwise create
		// lazily, but passes the transaction id; this must happen before getPKIModule is called.
		PKIFactory.getInstance().configure(new DefaultPKIConfiguration(new CertStoreParameters[] {
				new GenericCertStoreParameters("default", false, "memory") }), TID);
		// revocation checking off: certificates made with openssl name no CRL or OCSP service
		PKIProfile pki = new PKIProfile(new TrustStoreProfile(new X509Certificate[] { cert(args[1]) }),
				new ValidationProfile(false), new RevocationProfile(), 0, false);
		// For validate, args[2] is the end-entity certificate and every argument from index 3 on
		// is an intermediate.
		if (args[0].equals("validate")) {
			// For example, "validate root.pem leaf.pem ca.pem" gives 4 - 3 = 1 slot, filled with
			// ca.pem; with exactly three arguments the array is empty.
			X509Certificate[] more = new X509Certificate[args.length - 3];
			for (int i = 0; i < more.length; i++) {
				more[i] = cert(args[i + 3]);
			}
			// Validates at the current time, with null in the key usage position.
			PKIResult r = PKIFactory.getInstance().getPKIModule(pki).validateCertificate(new Date(), cert(args[2]), more,
					null, TID);
			// Prints the fallback text when there is no result object or its result string is
			// null; otherwise it prints the result object's own string form.
			System.out.println("certificate valid: " + r.isCertificateValid() + ", "
					+ (r.getValidationResult() == null || r.getValidationResult().getValidationResult() == null
					? "no certification path to the root" : r.getValidationResult()));
			return;
		}
		// "verify root.pem s.p7s doc.txt B-LT" gives data doc.txt and level B-LT; "verify root.pem
		// s.p7s B-T" gives no data and B-T; "verify root.pem s.p7s" gives no data and the default
		// B-B.
		String data = args.length > 3 && !args[3].startsWith("B-") ? args[3] : null;
		String level = args[args.length - 1].startsWith("B-") ? args[args.length - 1] : "B-B";
		// The suffix test is case-sensitive, so any name not ending exactly in .pdf or .xml, such
		// as .p7s or .PDF, goes to CMS, which is the only branch that takes the detached data.
		if (args[2].endsWith(".pdf")) {
			pdf(args[2], pki, level);
		} else if (args[2].endsWith(".xml")) {
			xml(args[2], pki, level);
		} else {
			cms(args[2], data, pki, level);
		}
	}

	/**
	 * Reads the whole file and hands its bytes to the iaik certificate constructor, which parses
	 * them.
	 */
	static X509Certificate cert(String file) throws Exception {
		return new X509Certificate(Files.readAllBytes(Paths.get(file)));
	}

	static void cms(String file, String data, PKIProfile pki, String level) throws Exception {
		SecurityLayerVerificationModule m = new SecurityLayerVerificationModule();
		m.setLog(LogFactory.getLog("example"));
		// The second stream carries the signed content of a detached signature and is null for an
		// enveloping one.
		m.init(new FileInputStream(file), data == null ? null : new FileInputStream(data),
				new DefaultCMSSignatureVerificationProfile(pki, level), TID);
		// Reads the module's input stream to its end, discarding the bytes, before any result is
		// requested.
		m.getInputStream().transferTo(OutputStream.nullOutputStream());
		// Prints one block for each result in the returned list.
		for (Iterator i = m.verifyCAdESSignature(null).iterator(); i.hasNext();) {
			ExtendedCMSSignatureVerificationResult r = (ExtendedCMSSignatureVerificationResult) i.next();
			print(r.getCMSSignatureVerificationResult(), r.getExtendedValidationReport(), r.getAdESFormVerificationResult());
		}
	}

	static void pdf(String file, PKIProfile pki, String level) throws Exception {
		// The PDF module comes from its factory, and closeModule in the finally block runs even
		// when verification throws.
		PDFSignatureVerificationModule m = PDFSignatureVerificationModuleFactory.getInstance();
		m.setLog(LogFactory.getLog("example"));
		m.init(new FileInputStream(file), new DefaultPDFSignatureVerificationProfile(pki, level), TID);
		try {
			List results = m.verifyPAdESSignature(null);
			// The count comes first, so a document without signatures prints "0 signature(s)" and
			// nothing else.
			System.out.println(results.size() + " signature(s)");
			for (Iterator i = results.iterator(); i.hasNext();) {
				ExtendedPDFSignatureVerificationResult r = (ExtendedPDFSignatureVerificationResult) i.next();
				print(r.getPDFSignatureVerificationResult(), r.getExtendedValidationReport(), r.getAdESFormVerificationResult());
			}
		} finally {
			m.closeModule();
		}
	}

	static void xml(String file, PKIProfile pki, String level) throws Exception {
		// Fully qualified because a class of the same simple name is already imported from the CMS
		// package.
		iaik.server.modules.xmlverify.SecurityLayerVerificationModule m = new iaik.server.modules.xmlverify.SecurityLayerVerificationModule();
		m.setLog(LogFactory.getLog("example"));
		m.init(new FileInputStream(file), new XMLSignatureVerificationProfile(pki, level), TID);
		for (Iterator i = m.verifyXAdESSignature(null).iterator(); i.hasNext();) {
			ExtendedXMLSignatureVerificationResult r = (ExtendedXMLSignatureVerificationResult) i.next();
			print(r.getXMLSignatureVerificationResult(), r.getExtendedValidationReport(), r.getAdESFormVerificationResult());
		}
	}

	static void print(BasicSignatureVerificationResult r, Object report, AdESFormVerificationResult form) {
		// Any code other than CODE_SIGNATURE_VALID is reported as invalid, together with its raw
		// number.
		int code = r.getSignatureValueVerificationCode().intValue();
		// The error text is appended only when the result carries one.
		System.out.println("signature: " + r.getSignatureAlgorithmName() + ", "
				+ (code == BasicSignatureVerificationResult.CODE_SIGNATURE_VALID ? "valid" : "invalid (code " + code + ")")
				+ ", signed " + r.getSigningTime() + (r.getError() == null ? "" : ", error: " + r.getError()));
		// The certificate line is printed only when a certificate validation result exists, and
		// the subject DN only when it names a certificate.
		CertificateValidationResult c = r.getCertificateValidationResult();
		if (c != null) {
			System.out.println("certificate: " + (c.getCode() == CertificateValidationResult.CODE_VALID ? "valid" : "invalid")
					+ (c.getMessage() == null ? "" : " (" + c.getMessage() + ")") + ", "
					+ (c.getCertificate() == null ? "" : c.getCertificate().getSubjectDN()));
		}
		// The AdES line needs a form result; it shows the requested level, its result code and the
		// level actually found.
		if (form != null) {
			System.out.println("AdES level " + form.getAdESLevelValidationResult().getLevel() + ": "
					+ form.getAdESLevelValidationResult().getResultCode() + ", level found: "
					+ form.getAdESLevelValidationResult().getLevelFound());
		}
		// String concatenation prints "null" when there is no report.
		System.out.println("report: " + report);
	}
}
