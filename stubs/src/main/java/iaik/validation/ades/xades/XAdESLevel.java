// Stand-in for the AdES level library's XAdES baseline check (EN 319 132-1) over the project's
// XAdES properties. B-B: the SignedProperties referenced with their Type, a SigningTime and a
// SigningCertificateV2 of the signer's certificate (from the ds:KeyInfo); B-T: a
// SignatureTimeStamp over the canonicalized ds:SignatureValue; B-LT: certificates and revocation
// data for the signer's chain in the KeyInfo, CertificateValues and RevocationValues, and for
// each TSA's chain there or in the TimeStampValidationData of its time-stamp; B-LTA: an
// ArchiveTimeStamp over the signature and its validation data.
package iaik.validation.ades.xades;

import iaik.esi.sva.validation.TimeStamp;
import iaik.validation.ades.AdESLevel;
import iaik.validation.exception.CPXLevelValidationException;
import iaik.validation.utils.ValidationSettings;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.ocsp.OCSPResponse;
import iaik.xml.crypto.utils.X509KeySelectorResult;
import iaik.xml.crypto.xades.ArchiveTimeStamp;
import iaik.xml.crypto.xades.QualifyingProperties;
import iaik.xml.crypto.xades.SignatureTimeStamp;
import iaik.xml.crypto.xades.TimeStampValidationData;
import iaik.xml.crypto.xades.XAdESSignature;
import iaik.xml.crypto.xades.XAdESTimeStamp;
import iaik.xml.crypto.xades.impl.dom.properties.QualifyingPropertiesImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.dom.DOMValidateContext;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.tsp.TimeStampToken;

public class XAdESLevel extends AdESLevel {
  private final XAdESSignature signature_;
  private final DOMValidateContext context_;
  private final QualifyingProperties properties_;
  private final X509Certificate signer_;
  // the KeyInfo's certificates and the values of CertificateValues and RevocationValues
  private final List certs_ = new ArrayList(), crls_ = new ArrayList(), ocsps_ = new ArrayList();
  // the TSAs' certificates of the signature time-stamps over the signature value, and for each the
  // certificates, CRLs and OCSP responses with those of its TimeStampValidationData (a List[3])
  private final List tsas_ = new ArrayList(), tsaValues_ = new ArrayList();

  private XAdESLevel(ValidationSettings settings, String level, XAdESSignature signature,
      DOMValidateContext context) throws CPXLevelValidationException {
    super(settings, level);
    signature_ = signature;
    context_ = context;
    properties_ = signature.getQualifyingProperties();
    if (properties_ == null) {
      throw new CPXLevelValidationException("The signature has no QualifyingProperties", null);
    }
    List keyInfo = signature.getKeySelectorResult() instanceof X509KeySelectorResult
      ? ((X509KeySelectorResult)signature.getKeySelectorResult()).getCertificates() : Collections.EMPTY_LIST;
    signer_ = keyInfo.isEmpty() ? null : (X509Certificate)keyInfo.get(0);
    certs_.addAll(keyInfo);
    for (Iterator it = properties_.getUnsignedSignatureProperties().iterator(); it.hasNext(); ) {
      Object p = it.next();
      if (!(p instanceof TimeStampValidationData)) {
        QualifyingPropertiesImpl.addValues(p, certs_, crls_, ocsps_);
      }
    }
  }

  /** the context is the one the signature was unmarshalled and validated with */
  public static XAdESLevel getLevel(XAdESSignature signature, DOMValidateContext context, ValidationSettings settings,
      String level) throws CPXLevelValidationException {
    return new XAdESLevel(settings, level, signature, context);
  }

  protected String check(int level) throws CPXLevelValidationException {
    try {
      switch (level) {
      case 0:
        return checkBaseline();
      case 1:
        return checkSignatureTimeStamp();
      case 2:
        return checkValidationData();
      default:
        return checkArchiveTimeStamp();
      }
    } catch (CPXLevelValidationException e) {
      throw e;
    } catch (Exception e) {
      throw new CPXLevelValidationException("The signature's properties can't be read: " + e.getMessage(), e);
    }
  }

  private String checkBaseline() throws Exception {
    if (signer_ == null) {
      return "No signer certificate";
    }
    validate(signer_, true, settings_.getValidationDate(), certs(certs_), crls(crls_), ocsps(ocsps_));
    if (settings_.performCryptoCheck()) {
      cryptoValid_ = signature_.validate(context_);
    }
    boolean referenced = false;
    for (Iterator it = signature_.getSignedInfo().getReferences().iterator(); it.hasNext(); ) {
      Reference r = (Reference)it.next();
      referenced |= QualifyingProperties.SIGNED_PROPERTIES_TYPE.equals(r.getType())
        && ("#" + properties_.getSignedPropertiesId()).equals(r.getURI());
    }
    if (!referenced) {
      return "The SignedProperties are not referenced with their Type";
    }
    if (properties_.getSigningCertificate() == null) {
      return "No SigningCertificateV2";
    }
    if (!properties_.getSigningCertificate().references(signer_)) {
      return "The SigningCertificateV2 does not match the signer certificate";
    }
    return properties_.getSigningTime() == null ? "No SigningTime" : null;
  }

  private String checkSignatureTimeStamp() throws Exception {
    for (Iterator it = properties_.getUnsignedSignatureProperties().iterator(); it.hasNext(); ) {
      Object p = it.next();
      if (p instanceof SignatureTimeStamp) {
        TimeStamp ts = timeStamp((XAdESTimeStamp)p);
        X509Certificate tsa = ts.getTSACertificate();
        if (tsa != null && ts.imprintMatches()) {
          cryptoValid_ &= !settings_.performCryptoCheck() || ts.verify();
          List[] values = { new ArrayList(certs_), new ArrayList(crls_), new ArrayList(ocsps_) };
          for (Iterator v = properties_.getTimeStampValidationData((XAdESTimeStamp)p, context_).iterator(); v.hasNext(); ) {
            QualifyingPropertiesImpl.addValues(v.next(), values[0], values[1], values[2]);
          }
          validate(tsa, false, ts.getToken().getTimeStampInfo().getGenTime(), certs(values[0]), crls(values[1]),
            ocsps(values[2]));
          tsas_.add(tsa);
          tsaValues_.add(values);
        }
      }
    }
    return tsas_.isEmpty() ? "No SignatureTimeStamp over the signature value" : null;
  }

  private String checkValidationData() throws Exception {
    String failure = missingValidationData(Collections.singletonList(signer_), certs(certs_), crls(crls_),
      ocsps(ocsps_));
    for (int i = 0; failure == null && i < tsas_.size(); i++) {
      List[] values = (List[])tsaValues_.get(i);
      failure = missingValidationData(tsas_.subList(i, i + 1), certs(values[0]), crls(values[1]), ocsps(values[2]));
    }
    return failure;
  }

  private String checkArchiveTimeStamp() throws Exception {
    for (Iterator it = properties_.getUnsignedSignatureProperties().iterator(); it.hasNext(); ) {
      Object p = it.next();
      if (p instanceof ArchiveTimeStamp) {
        TimeStamp ts = timeStamp((XAdESTimeStamp)p);
        if (ts.imprintMatches() && (!settings_.performCryptoCheck() || ts.verify())) {
          return null;
        }
      }
    }
    return "No ArchiveTimeStamp over the signature and its validation data";
  }

  private TimeStamp timeStamp(XAdESTimeStamp p) throws Exception {
    return new TimeStamp(new TimeStampToken(new CMSSignedData(p.getEncapsulatedTimeStamp())),
      p.getTimeStampedData(signature_, context_));
  }

  private static X509Certificate[] certs(List l) {
    return (X509Certificate[])l.toArray(new X509Certificate[l.size()]);
  }

  private static X509CRL[] crls(List l) {
    return (X509CRL[])l.toArray(new X509CRL[l.size()]);
  }

  private static OCSPResponse[] ocsps(List l) {
    return (OCSPResponse[])l.toArray(new OCSPResponse[l.size()]);
  }
}
