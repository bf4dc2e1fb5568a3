package iaik.pki.utils;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Connection helpers.
 */
public class Utils {

  /** an unopened connection to the url made from uri */
  public static URLConnection openURLConnection(String uri, URL url) throws IOException {
    // The uri is not used. The connection is not yet connected, so timeouts can still be set on
    // it.
    return url.openConnection();
  }
}
