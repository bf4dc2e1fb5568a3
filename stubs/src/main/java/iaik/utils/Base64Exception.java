package iaik.utils;

import java.io.IOException;

/**
 * Stand-in for the IAIK Base64 decoding error; raised by Base64InputStream over java.util.Base64.
 */
public class Base64Exception extends IOException {

  private static final long serialVersionUID = 1L;

  public Base64Exception(String message) {
    super(message);
  }
}
