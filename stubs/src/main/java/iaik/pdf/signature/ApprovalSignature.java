// Stand-in for the PDF library's approval signature: the CMS in /Contents is read with the CMS
// stand-in over the signed octets (PDFBox gives both). For adbe.pkcs7.sha1 the CMS encapsulates
// the SHA-1 hash of the signed octets instead. The value check also checks the byte range.
package iaik.pdf.signature;

import iaik.cms.CMSException;
import iaik.cms.CMSParsingException;
import iaik.cms.CMSSignatureException;
import iaik.cms.SecurityProvider;
import iaik.cms.SignedDataStream;
import iaik.pdf.cmscades.CadesSignature;
import iaik.pdf.cmscades.CmsCadesException;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;

public class ApprovalSignature extends PdfSignatureDetails {
  private static final String ADBE_PKCS7_SHA1 = "adbe.pkcs7.sha1";

  private CadesSignature cms_;

  ApprovalSignature(PDSignature signature, byte[] pdf) {
    super(signature, pdf);
  }

  /** null if /Contents is empty; a PdfSignatureException if it holds no signed CMS */
  public CadesSignature getCMSSignature() throws IOException, PdfSignatureException {
    if (cms_ == null) {
      byte[] contents = getContents();
      if (contents.length == 0 || contents[0] == 0) {
        return null;
      }
      try {
        SignedDataStream signedData = new SignedDataStream(new ByteArrayInputStream(contents), new SecurityProvider());
        if (signedData.getMode() == SignedDataStream.EXPLICIT) {
          signedData.setInputStream(new ByteArrayInputStream(signature_.getSignedContent(pdf_)));
        }
        if (signedData.getSignerInfos().length == 0) {
          throw new PdfSignatureException("No signer info in the signature", null);
        }
        cms_ = new CadesSignature(signedData);
      } catch (CMSParsingException e) {
        throw new PdfSignatureException("No CMS signature: " + e.getMessage(), e);
      }
    }
    return cms_;
  }

  private CadesSignature cms() throws PdfSignatureException {
    try {
      CadesSignature cms = getCMSSignature();
      if (cms == null) {
        throw new PdfSignatureException("The signature has no value", null);
      }
      return cms;
    } catch (IOException e) {
      throw new PdfSignatureException("The signature can't be read: " + e.getMessage(), e);
    }
  }

  /** the certificate of the CMS that its signer id names */
  public X509Certificate getSignerCertificate() throws CmsCadesException, PdfSignatureException {
    X509Certificate cert = cms().getSignerInfos()[0].getSignerCertificate();
    if (cert == null) {
      throw new CmsCadesException("The signer certificate is not in the signature", null);
    }
    return cert;
  }

  /**
   * Checks the byte range (PdfSignatureException), the CMS signature over the signed octets with
   * the signer certificate (CMSSignatureException if the digest or value does not match) and, for
   * adbe.pkcs7.sha1, the encapsulated hash.
   */
  public void verifySignatureValue() throws CmsCadesException, CMSSignatureException, PdfSignatureException {
    checkByteRange();
    CadesSignature cms = cms();
    try {
      if (!cms.getSignerInfos()[0].verifySignature(getSignerCertificate())) {
        throw new CMSSignatureException("The signature value does not verify", null);
      }
    } catch (CMSSignatureException e) {
      throw e;
    } catch (CMSException e) {
      throw new CmsCadesException(e.getMessage(), e);
    }
    try {
      if (ADBE_PKCS7_SHA1.equals(getSubfilter()) && !Arrays.equals(cms.getSignedDataObject().getContent(),
          MessageDigest.getInstance("SHA-1").digest(getSignedContent()))) {
        throw new CMSSignatureException("The signed hash is not the hash of the byte range", null);
      }
    } catch (NoSuchAlgorithmException e) {
      throw new CmsCadesException(e.getMessage(), e);
    }
  }

  /** the CMS signing-time, else the /M entry; null if there is neither */
  public Calendar getSigningTime() {
    Date time = null;
    try {
      time = cms().getSignerInfos()[0].getSigningTime();
    } catch (Exception e) {
      // no CMS: the /M entry
    }
    if (time == null) {
      return signature_.getSignDate();
    }
    Calendar c = Calendar.getInstance();
    c.setTime(time);
    return c;
  }

  /** the certificates of the CMS */
  public X509Certificate[] getCertificateChain(CadesSignature cms) throws CmsCadesException, PdfSignatureException {
    Certificate[] certs = cms.getSignedDataObject().getCertificates();
    return (X509Certificate[])Arrays.asList(certs).toArray(new X509Certificate[certs.length]);
  }
}
