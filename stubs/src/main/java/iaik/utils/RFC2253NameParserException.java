package iaik.utils;

/**
 * Stand-in for the toolkit's error on a name that has no RFC 2253 form.
 */
public class RFC2253NameParserException extends Exception {

  private static final long serialVersionUID = 1L;
}
