// Stand-in for the AdES validation library's report: the validation's name, main and sub
// indication and a message.
package iaik.esi.sva.validation;

import iaik.esi.sva.SVAConstants.Status;
import iaik.esi.sva.SVAConstants.SubStatus;

public class ValidationReport {
  private final String name_;
  private Status status_;
  private SubStatus subStatus_;
  private String message_;

  public ValidationReport(String name) {
    name_ = name;
  }

  public ValidationReport(String name, Status status, SubStatus subStatus, String message) {
    name_ = name;
    status_ = status;
    subStatus_ = subStatus;
    message_ = message;
  }

  public String getName() {
    return name_;
  }

  public Status getStatus() {
    return status_;
  }

  public void setStatus(Status status) {
    status_ = status;
  }

  /** null if the status is TOTAL_PASSED */
  public SubStatus getSubStatus() {
    return subStatus_;
  }

  public void setSubStatus(SubStatus subStatus) {
    subStatus_ = subStatus;
  }

  public String getMessage() {
    return message_;
  }

  public void setMessage(String message) {
    message_ = message;
  }

  public String toString() {
    return name_ + ": " + status_ + (subStatus_ == null ? "" : "/" + subStatus_) + (message_ == null ? "" : " " + message_);
  }
}
