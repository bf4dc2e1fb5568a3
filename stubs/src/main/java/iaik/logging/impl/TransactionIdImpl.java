// Stand-in for the logging library's transaction id implementation: a plain named id.
package iaik.logging.impl;

import iaik.logging.TransactionId;

public class TransactionIdImpl implements TransactionId {
  private final String id;

  public TransactionIdImpl(String id) {
    this.id = id;
  }

  public String getLogID() {
    return id;
  }

  public String toString() {
    return id;
  }
}
