// Stand-in for the CMS library's CMSSignatureException: a signature that fails its checks.
package iaik.cms;

public class CMSSignatureException extends CMSException {
  public CMSSignatureException(String msg, Throwable cause) {
    super(msg, cause);
  }
}
