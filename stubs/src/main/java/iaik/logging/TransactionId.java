// Stand-in for the logging library's transaction id: a marker that tags log lines of one call.
package iaik.logging;

public interface TransactionId {
  String getLogID();
}
