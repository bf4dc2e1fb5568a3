/*
 * Runs a PKIModule's certificate validation against revocation data built in the test: CRLs from
 * X509v2CRLBuilder and OCSP responses from the Bouncy Castle OCSP builders, re-encoded into the
 * iaik types the module accepts. certs() builds a root, an intermediate and three end entities
 * once. module() reconfigures the shared PKIFactory singleton with a memory cert store on every
 * call and returns a module that trusts only the root. check() supplies the intermediate as an
 * extra certificate. failed, revoked and info unwrap the PKIResult after asserting that it is
 * invalid for REVOCATION or that it is valid.
 */
package iaik.pki.revocation;

import static iaik.pki.TestCerts.NOW;
import static iaik.pki.TestCerts.days;
import static org.junit.jupiter.api.Assertions.*;

import iaik.logging.TransactionId;
import iaik.logging.impl.TransactionIdImpl;
import iaik.pki.DefaultPKIConfiguration;
import iaik.pki.GenericCertStoreParameters;
import iaik.pki.PKIException;
import iaik.pki.PKIFactory;
import iaik.pki.PKIModule;
import iaik.pki.PKIProfile;
import iaik.pki.PKIResult;
import iaik.pki.TestCerts;
import iaik.pki.pathvalidation.ChainValidationResult;
import iaik.pki.pathvalidation.ValidationProfile;
import iaik.pki.store.certstore.CertStoreParameters;
import iaik.pki.store.revocation.MemoryCRLRevocationSource;
import iaik.pki.store.revocation.OCSPRevocationSource;
import iaik.pki.store.revocation.RevocationInfo;
import iaik.pki.store.truststore.TrustStoreProfile;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.ocsp.OCSPResponse;

import java.security.PrivateKey;
import java.util.Date;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Revocation checking from caller-supplied CRLs and OCSP responses, through PKIFactory's module.
 */
public class RevocationTest {

  /**
   * Transaction id passed to the factory configuration and to the validation calls.
   */
  static final TransactionId TID = new TransactionIdImpl("rev");
  /**
   * Serves as thisUpdate of each CRL from crl() and as the usual revocation date. The tests treat
   * days() offsets as relative to the validation date NOW, so an entry dated PAST counts as
   * revoked at NOW.
   */
  static final Date PAST = days(-1);
  /**
   * Three end entities under one intermediate, so that a single CRL or OCSP response can give each
   * one a different status.
   */
  static TestCerts root, inter, ee, ee2, ee3;
  /**
   * check() passes this as the additional chain certificates, which lets the module build each end
   * entity's path up to the trusted root.
   */
  static X509Certificate[] extra;  // the intermediate
  /**
   * The root's CRL with no entries. It is added next to the end-entity data, so the intermediate
   * it covers reads as not revoked.
   */
  static X509CRL rootCrl;

  @BeforeAll
  static void certs() throws Exception {
    root = TestCerts.root("CN=Root,O=Rev");
    inter = root.issue("CN=Inter,O=Rev", true);
    ee = inter.issue("CN=EE,O=Rev", false);
    ee2 = inter.issue("CN=EE2,O=Rev", false);
    ee3 = inter.issue("CN=EE3,O=Rev", false);
    extra = new X509Certificate[] { inter.cert };
    // Reason 0 with no certificates listed adds no entries at all.
    rootCrl = crl(root, PAST, 0);
  }

  /**
   * Reconfigures the singleton factory and builds a new module on each call.
   * ValidationProfile(true) is the same flag that CMSVerifyTest's pki(revocationChecking) passes,
   * so revocation checking is on.
   */
  static PKIModule module() throws Exception {
    PKIFactory.getInstance().configure(new DefaultPKIConfiguration(new CertStoreParameters[] {
      new GenericCertStoreParameters("default", false, "memory") }), TID);
    return PKIFactory.getInstance().getPKIModule(new PKIProfile(new TrustStoreProfile(new X509Certificate[] { root.cert }),
      new ValidationProfile(true), new RevocationProfile(), 0, false));
  }

  /** a CRL in the signer's name listing the certificates as revoked at the date */
  static X509CRL crl(TestCerts signer, Date revoked, int reason, X509Certificate... certs) throws Exception {
    // thisUpdate is PAST and nextUpdate is days(1), so the validation date NOW lies between them.
    X509v2CRLBuilder b = new X509v2CRLBuilder(signer.name(), PAST);
    b.setNextUpdate(days(1));
    // Each listed certificate gets one entry with the same date and reason; with no certificates
    // the CRL is empty.
    for (X509Certificate c : certs) {
      b.addCRLEntry(c.getSerialNumber(), revoked, reason);
    }
    // The authority key identifier comes from the signer's key, not its name, so two signers
    // sharing a name produce different identifiers.
    b.addExtension(Extension.authorityKeyIdentifier, false,
      new JcaX509ExtensionUtils().createAuthorityKeyIdentifier(signer.keys.getPublic()));
    // Re-parses the Bouncy Castle encoding as iaik's X509CRL, the type the module's validate
    // methods take.
    return new X509CRL(b.build(TestCerts.signer(signer.keys.getPrivate())).getEncoded());
  }

  /** single responses (CertIDs with the hash) for certificates issued by issuer: cert, status, ... */
  static BasicOCSPRespBuilder responses(RespID id, TestCerts issuer, String hash, Object... certStatus) throws Exception {
    DigestCalculatorProvider dcp = new JcaDigestCalculatorProviderBuilder().build();
    BasicOCSPRespBuilder b = new BasicOCSPRespBuilder(id);
    // certStatus is read in pairs: the certificate at an even index and its CertificateStatus at
    // the next one. An odd length makes certStatus[i + 1] run past the end.
    for (int i = 0; i < certStatus.length; i += 2) {
      // The CertID hashes the issuer certificate's name and key with the named algorithm, for
      // example "SHA-256" in ocspResponseForms, and takes its serial from the certificate.
      b.addResponse(new CertificateID(dcp.get(new DefaultDigestAlgorithmIdentifierFinder().find(hash)),
        new X509CertificateHolder(issuer.cert.getEncoded()), ((X509Certificate)certStatus[i]).getSerialNumber()),
        (CertificateStatus)certStatus[i + 1]);
    }
    // Returned unsigned, so the caller chooses the signing key and the certificates to include.
    return b;
  }

  /**
   * The certificates in include go into the basic response's certs field, for example a delegated
   * responder's own certificate. producedAt is fixed at NOW.
   */
  static OCSPResponse sign(BasicOCSPRespBuilder b, PrivateKey key, X509Certificate... include) throws Exception {
    X509CertificateHolder[] chain = new X509CertificateHolder[include.length];
    for (int i = 0; i < include.length; i++) {
      chain[i] = new X509CertificateHolder(include[i].getEncoded());
    }
    // Wraps the basic response with status SUCCESSFUL and re-parses the bytes as iaik's
    // OCSPResponse.
    return new OCSPResponse(new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL,
      b.build(TestCerts.signer(key), chain, NOW)).getEncoded());
  }

  /** a response signed by the issuer itself, named by name, with SHA-1 CertIDs */
  public static OCSPResponse ocsp(TestCerts issuer, Object... certStatus) throws Exception {
    // No certificates are included, because the signer is the CA itself and its certificate
    // already reaches the module through extra.
    return sign(responses(new RespID(issuer.name()), issuer, "SHA-1", certStatus), issuer.keys.getPrivate());
  }

  /**
   * With no responses given, null is passed instead of an empty array. The sixth argument false is
   * the flag that supplementalDataOnly sets to true.
   */
  static PKIResult check(X509Certificate cert, X509CRL[] crls, OCSPResponse... ocsps) throws Exception {
    return module().validateCertificate(NOW, cert, extra, crls, ocsps.length == 0 ? null : ocsps, false, null, TID);
  }

  /** the revocation status of an INVALID result failed for reason REVOCATION */
  static RevocationStatus failed(PKIResult r) {
    // Asserts INVALID with failed reason REVOCATION before returning the status. A result that is
    // not a ChainValidationResult fails on the cast.
    assertFalse(r.isCertificateValid());
    ChainValidationResult v = (ChainValidationResult)r.getValidationResult();
    assertEquals("REVOCATION", v.getFailedReason());
    return v.getRevocationStatus();
  }

  static RevokedRevocationStatus revoked(PKIResult r, String reason) {
    // An ErrorRevocationStatus here fails the test with a ClassCastException. The reason is
    // compared as a string, for example "keyCompromise".
    RevokedRevocationStatus s = (RevokedRevocationStatus)failed(r);
    assertEquals(reason, s.getReason());
    return s;
  }

  /** the revocation info of the certificate in a VALID result */
  static RevocationInfo info(PKIResult r, X509Certificate cert) {
    assertTrue(r.isCertificateValid());
    // Returns the first entry whose certificate equals cert; the list may also hold entries for
    // other certificates of the chain.
    for (Object o : r.getValidationResult().getRevocationInfoList()) {
      if (((RevocationInfo)o).getCertificate().equals(cert)) {
        return (RevocationInfo)o;
      }
    }
    // fail() is generic, so it can stand as the return value; it always throws.
    return fail("no revocation info");
  }

  @Test
  void additionalCrls() throws Exception {
    // interCrl lists only ee, so ee2 passes and ee is revoked for keyCompromise.
    X509CRL interCrl = crl(inter, PAST, CRLReason.keyCompromise, ee.cert);
    X509CRL[] crls = { interCrl, rootCrl };
    RevocationInfo i = info(check(ee2.cert, crls), ee2.cert);
    // The first source of ee2's info wraps the very CRL that was supplied.
    assertEquals(interCrl, ((MemoryCRLRevocationSource)i.getRevocationSources().get(0)).getCRL());
    // Both times are cut to whole seconds because CRL times are encoded to the second, which drops
    // PAST's milliseconds.
    assertEquals(PAST.getTime() / 1000, revoked(check(ee.cert, crls), "keyCompromise").getRevocationTime().getTime() / 1000);
    // a revoked intermediate, chain form
    PKIResult r = module().validateCertificateChain(NOW, true, new X509Certificate[] { ee2.cert, inter.cert, root.cert },
      null, new X509CRL[] { interCrl, crl(root, PAST, CRLReason.cACompromise, inter.cert) }, null, false, null, TID);
    // ee2 is absent from interCrl, so the failure comes from the root's CRL, which lists inter as
    // cACompromise.
    RevokedRevocationStatus s = revoked(r, "cACompromise");
    // The revoked status points to the intermediate through its first revocation info.
    assertEquals(inter.cert, ((RevocationInfo)s.getRevocationInfoList().get(0)).getCertificate());
    // two different CRLs of one issuer and reason flags
    PKIException ex = assertThrows(PKIException.class, () -> check(ee2.cert, new X509CRL[] { interCrl, crl(inter, PAST, 0) }));
    // Both CRLs come from inter, one of them empty. The module throws instead of picking one, and
    // the test pins the id suffix.
    assertTrue(ex.getId().endsWith(":6"));
  }

  @Test
  void additionalOcspResponses() throws Exception {
    // A single response carrying three single responses: good for ee, revoked as superseded for
    // ee2, unknown for ee3.
    OCSPResponse resp = ocsp(inter, ee.cert, CertificateStatus.GOOD,
      ee2.cert, new RevokedStatus(PAST, CRLReason.superseded), ee3.cert, new UnknownStatus());
    X509CRL[] crls = { rootCrl };
    RevocationInfo i = info(check(ee.cert, crls, resp), ee.cert);
    // assertSame: the source holds the supplied response object itself, not an equal copy.
    assertSame(resp, ((OCSPRevocationSource)i.getRevocationSources().get(0)).getOCSPResponse());
    assertEquals(PAST.getTime() / 1000, revoked(check(ee2.cert, crls, resp), "superseded").getRevocationTime().getTime() / 1000);
    // An unknown status leads to failure with an error status, not a revoked one.
    assertTrue(failed(check(ee3.cert, crls, resp)) instanceof ErrorRevocationStatus);
    // two different responses for one certificate
    PKIException ex = assertThrows(PKIException.class, () -> check(ee.cert, crls, resp, ocsp(inter, ee.cert, CertificateStatus.GOOD)));
    // A second response for ee from the same issuer makes the module throw with suffix ":7".
    assertTrue(ex.getId().endsWith(":7"));
  }

  @Test
  void supplementalDataOnly() throws Exception {
    PKIModule m = module();
    X509CRL[] crls = { crl(inter, PAST, 0), rootCrl };
    // With the sixth argument true, CRLs that cover both ee and inter are enough.
    assertTrue(m.validateCertificate(NOW, ee.cert, extra, crls, null, true, null, TID).isCertificateValid());
    // An OCSP response for ee plus the root's CRL for inter also suffices.
    assertTrue(m.validateCertificate(NOW, ee.cert, extra, new X509CRL[] { rootCrl }, new OCSPResponse[] {
      ocsp(inter, ee.cert, CertificateStatus.GOOD) }, true, null, TID).isCertificateValid());
    // With the flag set and neither CRLs nor responses, the call throws IllegalArgumentException.
    assertThrows(IllegalArgumentException.class, () -> m.validateCertificate(NOW, ee.cert, extra, null, null, true, null, TID));
  }

  @Test
  void crlSignerTrust() throws Exception {
    // a delegated CRL signer: the CA's name, its own key, issued by the root for CRL signing
    TestCerts signer = root.issue("CN=Inter,O=Rev", false,
      new Extension(Extension.keyUsage, true, new KeyUsage(KeyUsage.cRLSign).getEncoded()));
    // signer has inter's name but its own key, is issued by the root, and carries a critical
    // cRLSign key usage. Its CRL revoking ee is accepted.
    X509CRL[] crls = { crl(signer, PAST, CRLReason.keyCompromise, ee.cert), rootCrl };
    // signer.cert is passed among the extra certificates, which lets the module find the CRL
    // signer's certificate.
    revoked(module().validateCertificate(NOW, ee.cert, new X509Certificate[] { inter.cert, signer.cert }, crls, null,
      false, null, TID), "keyCompromise");
    // a CRL in the CA's name from a key nobody vouches for
    TestCerts forger = TestCerts.root("CN=Inter,O=Rev");
    // forger is a self-signed root outside the trust store. Its empty CRL therefore yields an
    // error status, not a valid result.
    crls = new X509CRL[] { crl(forger, PAST, 0), rootCrl };
    assertTrue(failed(module().validateCertificate(NOW, ee.cert, new X509Certificate[] { inter.cert, forger.cert }, crls,
      null, false, null, TID)) instanceof ErrorRevocationStatus);
    // the CA's CRL with a broken signature
    byte[] der = crl(inter, PAST, 0).getEncoded();
    // A CRL encoding ends with the signature BIT STRING, so flipping the last bit still parses but
    // breaks signature verification.
    der[der.length - 1] ^= 1;
    assertTrue(failed(check(ee.cert, new X509CRL[] { new X509CRL(der), rootCrl })) instanceof ErrorRevocationStatus);
  }

  @Test
  void ocspResponderTrust() throws Exception {
    X509CRL[] crls = { rootCrl };
    // The id-kp-OCSPSigning extended key usage marks a certificate as a delegated OCSP responder.
    ExtendedKeyUsage ocspSigning = new ExtendedKeyUsage(KeyPurposeId.id_kp_OCSPSigning);
    Extension eku = new Extension(Extension.extendedKeyUsage, false, ocspSigning.getEncoded());
    // id-pkix-ocsp-nocheck carries a NULL value and is non-critical.
    Extension noCheck = new Extension(OCSPObjectIdentifiers.id_pkix_ocsp_nocheck, false, DERNull.INSTANCE.getEncoded());
    // The responder is issued by inter, the CA of ee.
    TestCerts responder = inter.issue("CN=OCSP,O=Rev", false, eku, noCheck);
    OCSPResponse resp = sign(responses(new RespID(responder.name()), inter, "SHA-1", ee.cert, CertificateStatus.GOOD),
      responder.keys.getPrivate(), responder.cert);
    // The responder's certificate is included in the response, and the response is signed with the
    // responder's own key.
    assertTrue(check(ee.cert, crls, resp).isCertificateValid());
    // without id-pkix-ocsp-nocheck the responder needs a status of its own, which is missing
    TestCerts checked = inter.issue("CN=OCSP2,O=Rev", false, eku);
    // checked has the OCSP-signing usage but no nocheck. Neither the root CRL nor any response
    // gives its status, so the result is an error status.
    resp = sign(responses(new RespID(checked.name()), inter, "SHA-1", ee.cert, CertificateStatus.GOOD),
      checked.keys.getPrivate(), checked.cert);
    assertTrue(failed(check(ee.cert, crls, resp)) instanceof ErrorRevocationStatus);
    // named after the CA but signed by another key: the signature check fails
    resp = sign(responses(new RespID(inter.name()), inter, "SHA-1", ee.cert, CertificateStatus.GOOD), responder.keys.getPrivate());
    // The RespID names inter, but the signature uses the responder's key, and no certificates are
    // included.
    assertTrue(failed(check(ee.cert, crls, resp)) instanceof ErrorRevocationStatus);
  }

  @Test
  void revocationTimeAndReasonCodes() throws Exception {
    Date later = days(2);
    // The CRL entry is dated days(1), after NOW and before later, with reason certificateHold.
    X509CRL[] crls = { crl(inter, days(1), CRLReason.certificateHold, ee.cert), rootCrl };
    // revoked after the validation date: good then, revoked later
    assertTrue(check(ee.cert, crls).isCertificateValid());
    // Validating at later, which is past the entry's date, turns the same CRL into a revocation.
    revoked(module().validateCertificate(later, ee.cert, extra, crls, null, false, null, TID), "certificateHold");
    // OCSP: no reason given is "unspecified"; a revocation after the date is good
    revoked(check(ee.cert, new X509CRL[] { rootCrl }, ocsp(inter, ee.cert, new RevokedStatus(PAST))), "unspecified");
    // The revocation date later lies after NOW, so the certificate is still good at NOW.
    assertTrue(check(ee.cert, new X509CRL[] { rootCrl },
      ocsp(inter, ee.cert, new RevokedStatus(later, CRLReason.aACompromise))).isCertificateValid());
  }

  @Test
  void ocspResponseForms() throws Exception {
    X509CRL[] crls = { rootCrl };
    // CertIDs are built with the hash algorithm the response uses
    assertTrue(check(ee.cert, crls, sign(responses(new RespID(inter.name()), inter, "SHA-256", ee.cert, CertificateStatus.GOOD),
      inter.keys.getPrivate())).isCertificateValid());
    // responder named by key hash, with an unrelated certificate in the response
    RespID byKey = new RespID(SubjectPublicKeyInfo.getInstance(inter.keys.getPublic().getEncoded()),
      new JcaDigestCalculatorProviderBuilder().build().get(RespID.HASH_SHA1));
    // The responder is identified by the SHA-1 hash of inter's public key, and the unrelated root
    // certificate included in the response does not prevent success.
    assertTrue(check(ee.cert, crls, sign(responses(byKey, inter, "SHA-1", ee.cert, CertificateStatus.GOOD),
      inter.keys.getPrivate(), root.cert)).isCertificateValid());
    // an unsupported critical extension in the single response makes the status an error
    BasicOCSPRespBuilder b = new BasicOCSPRespBuilder(new RespID(inter.name()));
    // thisUpdate is NOW and there is no nextUpdate. The single response carries a critical
    // extension under an OID the module does not support.
    b.addResponse(new CertificateID(new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1),
      new X509CertificateHolder(inter.cert.getEncoded()), ee.cert.getSerialNumber()), CertificateStatus.GOOD, NOW, null,
      new Extensions(new Extension(new ASN1ObjectIdentifier("1.2.3.4"), true, DERNull.INSTANCE.getEncoded())));
    ErrorRevocationStatus s = (ErrorRevocationStatus)failed(check(ee.cert, crls, sign(b, inter.keys.getPrivate())));
    // The error status names the cause as "UnSupportedCriticalExtension".
    assertEquals("UnSupportedCriticalExtension", s.getReason());
  }
}
