// Stand-in for the AdES level library's CAdES baseline check (EN 319 122-1) over the CMS
// stand-ins. B-B: content-type (unless a counter signature), message-digest, signing-time and a
// matching signing-certificate-v2 (or v1 where allowed); B-T: a signature-time-stamp over the
// signature value; B-LT: certificates and revocation data for the signer's and the TSAs' chains in
// the SignedData or the certificate-values and revocation-values; B-LTA: an archive-time-stamp-v3.
package iaik.validation.ades.cpades;

import iaik.cms.CMSException;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.esi.sva.validation.TimeStamp;
import iaik.validation.ades.AdESLevel;
import iaik.validation.exception.CPXLevelValidationException;
import iaik.validation.utils.ValidationSettings;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.ocsp.OCSPResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.tsp.TimeStampToken;

public class CAdESLevel extends AdESLevel {
  protected final SignerInfo signerInfo_;
  protected X509Certificate[] certs_;
  protected X509CRL[] crls_;
  protected OCSPResponse[] ocsps_;
  // the signer's and the TSAs' certificates, as validated
  protected final List validated_ = new ArrayList();

  protected CAdESLevel(ValidationSettings settings, String level, SignedDataStream signedData, SignerInfo signerInfo)
      throws CPXLevelValidationException, CMSException {
    super(settings, level);
    signerInfo_ = signerInfo;
    List certs = new ArrayList(Arrays.asList(signedData.getCertificates()));
    certs.addAll(Arrays.asList(signerInfo.getCertificateValues()));
    certs_ = (X509Certificate[])certs.toArray(new X509Certificate[certs.size()]);
    List crls = new ArrayList(Arrays.asList(signedData.getCRLs()));
    crls.addAll(Arrays.asList(signerInfo.getCRLValues()));
    crls_ = (X509CRL[])crls.toArray(new X509CRL[crls.size()]);
    ocsps_ = signerInfo.getOCSPValues();
  }

  public static CAdESLevel getLevel(SignedDataStream signedData, SignerInfo signerInfo, ValidationSettings settings,
      String level) throws CPXLevelValidationException {
    try {
      return new CAdESLevel(settings, level, signedData, signerInfo);
    } catch (CMSException e) {
      throw new CPXLevelValidationException("The signature's validation data can't be read: " + e.getMessage(), e);
    }
  }

  protected String check(int level) throws CPXLevelValidationException {
    try {
      switch (level) {
      case 0:
        String failure = checkBaseline();
        return failure == null && signerInfo_.getSigningTime() == null ? "No signing-time attribute" : failure;
      case 1:
        return checkSignatureTimeStamp();
      case 2:
        return missingValidationData(validated_, certs_, crls_, ocsps_);
      default:
        return checkArchiveTimeStamp();
      }
    } catch (CMSException e) {
      throw new CPXLevelValidationException("The signature's attributes can't be read: " + e.getMessage(), e);
    }
  }

  /** the B-B checks but the signing-time's */
  protected String checkBaseline() throws CMSException, CPXLevelValidationException {
    X509Certificate signer = signerInfo_.getSignerCertificate();
    if (signer == null) {
      return "No signer certificate";
    }
    validate(signer, true, settings_.getValidationDate(), certs_, crls_, ocsps_);
    validated_.add(signer);
    if (settings_.performCryptoCheck()) {
      try {
        cryptoValid_ = signerInfo_.verifySignature(signer);
      } catch (CMSException e) {
        cryptoValid_ = false;
      }
    }
    if (!settings_.isCounterSignature() && signerInfo_.getSignedAttributeValue(CMSAttributes.contentType) == null) {
      return "No content-type attribute";
    }
    if (signerInfo_.getSignedAttributeValue(CMSAttributes.messageDigest) == null) {
      return "No message-digest attribute";
    }
    Boolean referenced = signerInfo_.checkSigningCertificate(signer, settings_.areV1PropertiesAllowed());
    if (referenced == null) {
      return "No signing-certificate-v2 attribute";
    }
    return referenced.booleanValue() ? null : "The signing certificate attribute does not match the signer certificate";
  }

  protected String checkSignatureTimeStamp() throws CMSException, CPXLevelValidationException {
    String failure = "No signature-time-stamp over the signature value";
    for (Iterator it = signerInfo_.getSignatureTimeStamps().iterator(); it.hasNext(); ) {
      TimeStampToken token = (TimeStampToken)it.next();
      TimeStamp ts = new TimeStamp(token, signerInfo_.getSignatureValue());
      X509Certificate tsa = ts.getTSACertificate();
      if (tsa != null && ts.imprintMatches()) {
        cryptoValid_ &= !settings_.performCryptoCheck() || ts.verify();
        validate(tsa, false, token.getTimeStampInfo().getGenTime(), certs_, crls_, ocsps_);
        validated_.add(tsa);
        failure = null;
      }
    }
    return failure;
  }

  private String checkArchiveTimeStamp() throws CMSException {
    for (Iterator it = signerInfo_.getArchiveTimeStamps().iterator(); it.hasNext(); ) {
      TimeStampToken token = (TimeStampToken)it.next();
      try {
        TimeStamp ts = new TimeStamp(token, signerInfo_.getArchiveTimeStampInput(token));
        if (ts.imprintMatches() && (!settings_.performCryptoCheck() || ts.verify())) {
          return null;
        }
      } catch (CMSException e) {
        // no ats-hash-index-v3: not an archive-time-stamp-v3 this level counts
      }
    }
    return "No archive-time-stamp-v3 over the signature and its validation data";
  }
}
