/*
 * Holds the platform's line separator, read once at class load.
 */
package iaik.pki.utils;

/**
 * Shared constants.
 */
public class Constants {
  public static final String LINE_SEPARATOR = System.getProperty("line.separator");
}
