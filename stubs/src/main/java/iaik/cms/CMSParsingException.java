// Stand-in for the CMS library's CMSParsingException: a CMS object that can't be parsed.
package iaik.cms;

public class CMSParsingException extends CMSException {
  public CMSParsingException(String msg, Throwable cause) {
    super(msg, cause);
  }
}
