// Stand-in for the logging library's LogFactory; hands on to java.util.logging.Logger.getLogger.
package iaik.logging;

import java.util.logging.Logger;

public class LogFactory {
  public static Log getLog(String name) {
    return new Log(Logger.getLogger(name));
  }
}
