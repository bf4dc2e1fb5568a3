// Stand-in for the AdES level library's exception: a level check that could not run.
package iaik.validation.exception;

public class CPXLevelValidationException extends Exception {
  public CPXLevelValidationException(String msg, Throwable cause) {
    super(msg, cause);
  }
}
