package javax.xml.crypto.enc;

import java.io.InputStream;

/**
 * Stand-in for the JSR 106 octets to be encrypted (the JDK lacks javax.xml.crypto.enc).
 */
public class ToBeEncryptedOctetStream implements ToBeEncrypted {

  private final InputStream in;

  public ToBeEncryptedOctetStream(InputStream in) {
    if (in == null) throw new NullPointerException("Argument 'in' must not be null");
    this.in = in;
  }

  public InputStream getInputStream() {
    return in;
  }
}
