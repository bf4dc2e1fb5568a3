// Stand-in for the toolkit's CryptoUtils; byte comparisons hand on to java.util.Arrays.
package iaik.utils;

import java.util.Arrays;

public class CryptoUtils {
  // index of the first differing byte, -1 when both blocks are equal
  public static int compareBlock(byte[] a, byte[] b) {
    return Arrays.mismatch(a, b);
  }

  public static boolean equalsBlock(byte[] a, byte[] b) {
    return Arrays.equals(a, b);
  }
}
