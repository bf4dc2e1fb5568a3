// Stand-in for the PDF library's signature engine: hands out a PdfSignatureInstance, which reads
// PDFs with PDFBox.
package iaik.pdf.signature;

public class PdfSignatureEngine {
  public static PdfSignatureInstance getInstance() {
    return new PdfSignatureInstance();
  }
}
