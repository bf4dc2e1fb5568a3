package iaik.utils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;

/**
 * Stand-in for the IAIK Base64 decoding stream: hands on to java.util.Base64's MIME decoder,
 * which skips line breaks and other characters outside the alphabet.
 */
public class Base64InputStream extends FilterInputStream {

  public Base64InputStream(InputStream in, boolean skipWhitespace) {
    super(Base64.getMimeDecoder().wrap(in));
  }

  public int read() throws IOException {
    try {
      return super.read();
    } catch (IOException e) {
      throw new Base64Exception(e.getMessage());
    }
  }

  public int read(byte[] b, int off, int len) throws IOException {
    try {
      return super.read(b, off, len);
    } catch (IOException e) {
      throw new Base64Exception(e.getMessage());
    }
  }
}
