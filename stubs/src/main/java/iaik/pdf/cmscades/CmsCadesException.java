// Stand-in for the PDF library's CmsCadesException: the CMS of a PDF signature lacks what is asked
// of it.
package iaik.pdf.cmscades;

public class CmsCadesException extends Exception {
  public CmsCadesException(String msg, Throwable cause) {
    super(msg, cause);
  }
}
