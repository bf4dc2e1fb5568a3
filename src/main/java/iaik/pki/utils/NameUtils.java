package iaik.pki.utils;

import iaik.asn1.structures.Name;

import javax.security.auth.x500.X500Principal;

/**
 * Normalizes distinguished names (RFC 2253 canonical form), so that the Name and the String form
 * of one name give the same key.
 */
public class NameUtils {

  public static String getNormalizedName(Name name) throws UtilsException {
    if (name == null) {
      throw new NullPointerException("Name must not be null.");
    }
    // Parses the DER encoding, so the result equals getNormalizedName(String) for the same name.
    return new X500Principal(name.getEncoded()).getName(X500Principal.CANONICAL);
  }

  public static String getNormalizedName(String name) throws UtilsException {
    try {
      // A malformed string becomes a UtilsException. A null string throws a NullPointerException,
      // which is not caught here.
      return new X500Principal(name).getName(X500Principal.CANONICAL);
    } catch (IllegalArgumentException ex) {
      throw new UtilsException("Cannot parse name \"" + name + "\".", ex, NameUtils.class.getName() + ":1");
    }
  }
}
