// Stand-in for the PDF library's PdfSignatureException: a PDF signature or its document can't be
// handled.
package iaik.pdf.signature;

public class PdfSignatureException extends Exception {
  public PdfSignatureException(String msg, Throwable cause) {
    super(msg, cause);
  }
}
