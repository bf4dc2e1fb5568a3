// Stand-in for the PDF library's document time-stamp (SubFilter ETSI.RFC3161): an RFC 3161
// time-stamp token in /Contents whose message imprint is the hash of the signed octets.
package iaik.pdf.signature;

import java.util.Arrays;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.tsp.TimeStampToken;

public class DocumentTimestamp extends PdfSignatureDetails {
  // read once: the signature wrapper and the level check of each approval signature ask again
  private TimeStampToken token_;
  private Boolean coversDss_;

  DocumentTimestamp(PDSignature signature, byte[] pdf) {
    super(signature, pdf);
  }

  public TimeStampToken getTimeStampToken() throws PdfSignatureException {
    if (token_ == null) {
      try {
        token_ = new TimeStampToken(new CMSSignedData(getContents()));
      } catch (Exception e) {
        throw new PdfSignatureException("No time-stamp token: " + e.getMessage(), e);
      }
    }
    return token_;
  }

  /** if the revision this time-stamp signs already holds a DSS */
  public boolean coversDocumentSecurityStore() throws PdfSignatureException {
    if (coversDss_ == null) {
      boolean covers;
      try (PDDocument revision = Loader.loadPDF(Arrays.copyOf(pdf_, (int)getRevisionLength()))) {
        covers = revision.getDocumentCatalog().getCOSObject().containsKey(PdfSignatureInstance.DSS);
      } catch (Exception e) {
        throw new PdfSignatureException("The time-stamped revision can't be read: " + e.getMessage(), e);
      }
      coversDss_ = Boolean.valueOf(covers);
    }
    return coversDss_.booleanValue();
  }
}
