// Stand-in for the CMS library's CMSException: a checked CMS error.
package iaik.cms;

public class CMSException extends Exception {
  public CMSException(String msg, Throwable cause) {
    super(msg, cause);
  }
}
