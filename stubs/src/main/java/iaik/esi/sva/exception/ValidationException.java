// Stand-in for the AdES validation library's ValidationException: a validation that could not run.
package iaik.esi.sva.exception;

public class ValidationException extends Exception {
  public ValidationException(String msg, Throwable cause) {
    super(msg, cause);
  }
}
