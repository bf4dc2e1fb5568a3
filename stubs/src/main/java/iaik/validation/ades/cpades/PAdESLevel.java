// Stand-in for the AdES level library's PAdES baseline check (EN 319 142-1) over the PDF
// stand-ins, on top of the CAdES checks of the signature's CMS. B-B: SubFilter
// ETSI.CAdES.detached and the CAdES B-B attributes, but no CMS signing-time (the /M entry holds
// the time); B-T: a signature-time-stamp or a document time-stamp over the signature; B-LT: a DSS
// that, with the CMS, holds certificates and revocation data for the signer's and the TSAs'
// chains; B-LTA: a document time-stamp over the DSS.
package iaik.validation.ades.cpades;

import iaik.esi.sva.validation.TimeStamp;
import iaik.pdf.cmscades.CadesSignature;
import iaik.pdf.parameters.PadesLTVParameters;
import iaik.pdf.signature.ApprovalSignature;
import iaik.pdf.signature.DocumentTimestamp;
import iaik.validation.exception.CPXLevelValidationException;
import iaik.validation.utils.ValidationSettings;
import iaik.x509.X509Certificate;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.bouncycastle.tsp.TimeStampToken;

public class PAdESLevel extends CAdESLevel {
  private final ApprovalSignature signature_;
  private final PadesLTVParameters dss_;
  private final List documentTimeStamps_;

  private PAdESLevel(ValidationSettings settings, String level, ApprovalSignature signature, CadesSignature cms,
      PadesLTVParameters dss, List documentTimeStamps) throws Exception {
    super(settings, level, cms.getSignedDataObject(), cms.getSignerInfos()[0]);
    signature_ = signature;
    dss_ = dss;
    documentTimeStamps_ = documentTimeStamps == null ? Collections.EMPTY_LIST : documentTimeStamps;
    if (dss != null) {
      certs_ = concat(certs_, dss.getCertificates());
      crls_ = concat(crls_, dss.getCRLs());
      ocsps_ = concat(ocsps_, dss.getOCSPResponses());
    }
  }

  static <T> T[] concat(T[] a, T[] b) {
    T[] all = Arrays.copyOf(a, a.length + b.length);
    System.arraycopy(b, 0, all, a.length, b.length);
    return all;
  }

  /** documentTimeStamps are the document's DocumentTimestamps, dss its DSS or null */
  public static PAdESLevel getLevel(ApprovalSignature signature, PadesLTVParameters dss, List documentTimeStamps,
      ValidationSettings settings, String level) throws CPXLevelValidationException {
    try {
      CadesSignature cms = signature.getCMSSignature();
      if (cms == null) {
        throw new CPXLevelValidationException("The signature has no value", null);
      }
      return new PAdESLevel(settings, level, signature, cms, dss, documentTimeStamps);
    } catch (CPXLevelValidationException e) {
      throw e;
    } catch (Exception e) {
      throw new CPXLevelValidationException("The signature can't be read: " + e.getMessage(), e);
    }
  }

  protected String check(int level) throws CPXLevelValidationException {
    try {
      switch (level) {
      case 0:
        return checkPAdESBaseline();
      case 1:
        return checkSignatureTimeStamp() == null ? null : checkDocumentTimeStamp(false);
      case 2:
        return dss_ == null ? "No DSS" : missingValidationData(validated_, certs_, crls_, ocsps_);
      default:
        return checkDocumentTimeStamp(true);
      }
    } catch (CPXLevelValidationException e) {
      throw e;
    } catch (Exception e) {
      throw new CPXLevelValidationException("The signature can't be read: " + e.getMessage(), e);
    }
  }

  private String checkPAdESBaseline() throws Exception {
    String failure = checkBaseline();
    if (settings_.performCryptoCheck()) {
      try {
        signature_.verifySignatureValue();
      } catch (Exception e) {
        cryptoValid_ = false;
      }
    }
    if (failure != null) {
      return failure;
    }
    if (!"ETSI.CAdES.detached".equals(signature_.getSubfilter())) {
      return "SubFilter " + signature_.getSubfilter() + " instead of ETSI.CAdES.detached";
    }
    return signerInfo_.getSigningTime() == null ? null : "A CMS signing-time attribute";
  }

  /**
   * null if a document time-stamp covers the signature (overDss: and the DSS) with a matching
   * imprint; its TSA is validated. The first one in the document's order counts.
   */
  private String checkDocumentTimeStamp(boolean overDss) throws Exception {
    for (Iterator it = documentTimeStamps_.iterator(); it.hasNext(); ) {
      DocumentTimestamp dts = (DocumentTimestamp)it.next();
      if (dts.covers(signature_) && (!overDss || dss_ != null && dts.coversDocumentSecurityStore())) {
        TimeStampToken token = dts.getTimeStampToken();
        TimeStamp ts = new TimeStamp(token, dts.getSignedContent());
        X509Certificate tsa = ts.getTSACertificate();
        if (tsa != null && ts.imprintMatches()) {
          cryptoValid_ &= !settings_.performCryptoCheck() || ts.verify();
          validate(tsa, false, token.getTimeStampInfo().getGenTime(), certs_, crls_, ocsps_);
          if (!overDss) {
            validated_.add(tsa);
          }
          return null;
        }
      }
    }
    return overDss ? "No document time-stamp over the DSS" : "No signature-time-stamp or document time-stamp over the signature";
  }
}
