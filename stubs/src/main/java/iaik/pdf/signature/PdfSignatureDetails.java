// Stand-in for the PDF library's signature of any kind: a PDFBox signature dictionary with the
// octets of its file, the revision it signs and the rule that its byte range covers that revision
// except exactly its /Contents value.
package iaik.pdf.signature;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.util.encoders.Hex;

public abstract class PdfSignatureDetails {
  protected final PDSignature signature_;
  protected final byte[] pdf_;

  PdfSignatureDetails(PDSignature signature, byte[] pdf) {
    signature_ = signature;
    pdf_ = pdf;
  }

  public String getSubfilter() {
    return signature_.getSubFilter();
  }

  /** the /Contents value without the zeros that pad the CMS in it */
  protected byte[] getContents() throws IOException {
    byte[] contents = signature_.getContents(pdf_);
    ByteArrayInputStream in = new ByteArrayInputStream(contents);
    try (ASN1InputStream asn1 = new ASN1InputStream(in)) {
      asn1.readObject();
    } catch (IOException | RuntimeException e) {
      return contents;
    }
    return Arrays.copyOf(contents, contents.length - in.available());
  }

  /** the end of the byte range, which is the length of the revision signed; 0 without a byte range */
  long getRevisionLength() {
    int[] br = signature_.getByteRange();
    return br.length == 4 ? (long)br[2] + br[3] : 0;
  }

  /** if this signature's revision holds the other's */
  public boolean covers(PdfSignatureDetails other) {
    return other != this && getRevisionLength() > other.getRevisionLength();
  }

  /**
   * A PdfSignatureException unless the byte range starts the file, leaves out exactly this
   * signature's /Contents string and ends its revision (at an %%EOF).
   */
  void checkByteRange() throws PdfSignatureException {
    int[] br = signature_.getByteRange();
    boolean covers = br.length == 4 && br[0] == 0 && br[1] > 0 && br[2] > br[1] + 1 && br[3] >= 0
      && getRevisionLength() <= pdf_.length && pdf_[br[1]] == '<' && pdf_[br[2] - 1] == '>';
    if (covers) {
      String hole = new String(pdf_, br[1] + 1, br[2] - br[1] - 2, StandardCharsets.ISO_8859_1);
      int tail = (int)Math.min(16, getRevisionLength());
      try {
        covers = hole.matches("[0-9A-Fa-f\\s]*") && Arrays.equals(Hex.decode(hole), signature_.getContents())
          && new String(pdf_, (int)getRevisionLength() - tail, tail, StandardCharsets.ISO_8859_1).trim().endsWith("%%EOF");
      } catch (RuntimeException e) {
        covers = false;
      }
    }
    if (!covers) {
      throw new PdfSignatureException("The byte range does not cover the revision except the signature value", null);
    }
  }

  /** the octets of the byte range, after checkByteRange */
  public byte[] getSignedContent() throws PdfSignatureException {
    checkByteRange();
    try {
      return signature_.getSignedContent(pdf_);
    } catch (IOException e) {
      throw new PdfSignatureException("The signed content can't be read: " + e.getMessage(), e);
    }
  }
}
