package iaik.pki.utils;

import java.util.Arrays;

/**
 * A byte array that is equal to another by content, for use in collections.
 */
public class ByteArrayContainer {

  protected byte[] bytes_;

  /**
   * The array is not copied. Changing it afterwards changes equals and hashCode, which breaks its
   * use as a key.
   */
  public ByteArrayContainer(byte[] bytes) {
    bytes_ = bytes;
  }

  public byte[] getBytes() {
    return bytes_;
  }

  public boolean equals(Object o) {
    return o instanceof ByteArrayContainer && Arrays.equals(bytes_, ((ByteArrayContainer)o).bytes_);
  }

  public int hashCode() {
    return Arrays.hashCode(bytes_);
  }
}
