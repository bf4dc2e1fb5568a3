// Stand-in for the logging library's Log; hands each line on to java.util.logging.
package iaik.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {
  private final Logger logger;

  Log(Logger logger) {
    this.logger = logger;
  }

  private void log(Level level, TransactionId tid, Object msg, Throwable t) {
    if (logger.isLoggable(level)) {
      logger.log(level, (tid == null ? "" : "[" + tid.getLogID() + "] ") + msg, t);
    }
  }

  public void debug(TransactionId tid, Object msg, Throwable t) { log(Level.FINE, tid, msg, t); }
  public void info(TransactionId tid, Object msg, Throwable t) { log(Level.INFO, tid, msg, t); }
  public void warn(TransactionId tid, Object msg, Throwable t) { log(Level.WARNING, tid, msg, t); }
  public void error(TransactionId tid, Object msg, Throwable t) { log(Level.SEVERE, tid, msg, t); }

  public boolean isDebugEnabled() {
    return logger.isLoggable(Level.FINE);
  }
}
