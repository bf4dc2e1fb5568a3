package iaik.utils;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;

/**
 * Stand-in for the IAIK Base64 encoding stream: collects the bytes and hands them on to
 * java.util.Base64 on flush (lines of 76 characters ended by the given separator, none if empty).
 */
public class Base64OutputStream extends FilterOutputStream {

  private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

  private final byte[] lineSeparator;

  public Base64OutputStream(OutputStream out, byte[] lineSeparator) {
    super(out);
    this.lineSeparator = lineSeparator;
  }

  public void write(int b) {
    pending.write(b);
  }

  public void write(byte[] b, int off, int len) {
    pending.write(b, off, len);
  }

  /** Encodes and pads what was written so far. */
  public void flush() throws IOException {
    if (pending.size() > 0) {
      Base64.Encoder enc = (lineSeparator == null || lineSeparator.length == 0)
        ? Base64.getEncoder() : Base64.getMimeEncoder(76, lineSeparator);
      out.write(enc.encode(pending.toByteArray()));
      pending.reset();
    }
    out.flush();
  }
}
