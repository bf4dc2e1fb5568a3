/*
 * Parses a URI reference into scheme, authority, path, query and fragment with one regex, after
 * refusing spaces and control characters, and keeps the original string. The private constructor
 * reassembles a string from components for joinUriReference, which resolves a reference against
 * this base following RFC 3986 section 5.2 and removes dot segments from the path. The unescaped
 * getters decode percent escapes as UTF-8.
 */
package iaik.xml.crypto.utils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A URI reference (RFC 3986), kept verbatim. Lenient towards characters such as '"' or a second
 * '#' that XPointer fragments carry; spaces and control characters are refused.
 */
public class URI {

  /**
   * Group 2 is the scheme, 4 the authority, 5 the path (never null, possibly empty), 7 the query
   * and 9 the fragment. Every part is optional, so any string matches, and DOTALL lets the
   * fragment run to the end.
   */
  private static final Pattern PARTS =
    Pattern.compile("(([^:/?#]+):)?(//([^/?#]*))?([^?#]*)(\\?([^#]*))?(#(.*))?", Pattern.DOTALL);

  private static final Pattern SCHEME = Pattern.compile("[A-Za-z][A-Za-z0-9+.\\-]*");

  private final String uri;

  private final String scheme, authority, path, query, fragment;

  public URI(String uri) throws URIException {
    if (uri == null) throw new NullPointerException("Argument 'uri' must not be null.");
    this.uri = uri;
    for (int i = 0; i < uri.length(); i++) {
      char c = uri.charAt(i);
      // Rejects code points 0 to 32 (space and controls) and DEL.
      if (c <= ' ' || c == 0x7f) {
        throw new URIException("URI '" + uri + "' holds an illegal character at position " + i + ".");
      }
    }
    Matcher m = PARTS.matcher(uri);
    // The result is ignored because the pattern matches every string; the call is still needed
    // before group() can be read.
    m.matches();
    scheme = m.group(2);
    authority = m.group(4);
    path = m.group(5);
    query = m.group(7);
    fragment = m.group(9);
    // For example "1a:b" has the scheme "1a", which must start with a letter and is refused.
    if (scheme != null && !SCHEME.matcher(scheme).matches()) {
      throw new URIException("URI '" + uri + "' has an illegal scheme.");
    }
  }

  private URI(String scheme, String authority, String path, String query, String fragment) {
    this.scheme = scheme;
    this.authority = authority;
    this.path = path;
    this.query = query;
    this.fragment = fragment;
    StringBuffer sb = new StringBuffer();
    if (scheme != null) sb.append(scheme).append(':');
    if (authority != null) sb.append("//").append(authority);
    sb.append(path);
    if (query != null) sb.append('?').append(query);
    if (fragment != null) sb.append('#').append(fragment);
    uri = sb.toString();
  }

  public boolean isEmpty() {
    return uri.length() == 0;
  }

  /** True for a same-document reference "#fragment". */
  public boolean isReference() {
    // "#x" is a reference, while "doc#x" and the empty string are not.
    return scheme == null && authority == null && path.length() == 0 && query == null && fragment != null;
  }

  public boolean isAbsolute() {
    return scheme != null;
  }

  public String getReference() {
    return fragment;
  }

  public String getReferenceUnescaped() {
    return fragment == null ? null : unescape(fragment);
  }

  public String toString() {
    return uri;
  }

  public String toUnescapedString() {
    return unescape(uri);
  }

  public static URI absolutizeURI(URI base, URI relative) throws URIException {
    return base.joinUriReference(relative);
  }

  /** Resolves the given reference against this URI (RFC 3986 section 5.2). */
  public URI joinUriReference(URI r) throws URIException {
    // A reference with a scheme replaces the base entirely, apart from dot-segment removal.
    if (r.scheme != null) {
      return new URI(r.scheme, r.authority, removeDotSegments(r.path), r.query, r.fragment);
    }
    if (r.authority != null) {
      return new URI(scheme, r.authority, removeDotSegments(r.path), r.query, r.fragment);
    }
    if (r.path.length() == 0) {
      return new URI(scheme, authority, path, r.query != null ? r.query : query, r.fragment);
    }
    String p;
    if (r.path.startsWith("/")) {
      p = r.path;
    } else if (authority != null && path.length() == 0) {
      p = "/" + r.path;
    } else {
      // Merges with the base directory: base path "/a/b" with "c" gives "/a/c".
      p = path.substring(0, path.lastIndexOf('/') + 1) + r.path;
    }
    return new URI(scheme, authority, removeDotSegments(p), r.query, r.fragment);
  }

  private static String removeDotSegments(String in) {
    // Relative paths are split into segments instead of running the RFC loop below.
    if (in.length() > 0 && !in.startsWith("/")) {
      // a relative path (C14N 1.1 xml:base joins) stays relative and keeps its leading ".."
      LinkedList segs = new LinkedList();
      String[] parts = in.split("/", -1);
      for (int i = 0; i < parts.length; i++) {
        // ".." drops the previous segment unless there is none or it is "..", so "a/../../b" gives
        // "../b".
        if (parts[i].equals("..") && !segs.isEmpty() && !"..".equals(segs.getLast())) segs.removeLast();
        else if (!parts[i].equals(".")) segs.add(parts[i]);
        // A trailing "." or ".." adds an empty segment so the result ends in '/': "a/b/.." gives
        // "a/".
        if (i == parts.length - 1 && (parts[i].equals(".") || parts[i].equals(".."))) segs.add("");
      }
      return String.join("/", segs);
    }
    // Absolute paths follow the RFC 3986 section 5.2.4 loop, moving segments from in to out.
    StringBuffer out = new StringBuffer();
    while (in.length() > 0) {
      if (in.startsWith("../")) {
        in = in.substring(3);
      } else if (in.startsWith("./") || in.startsWith("/./")) {
        in = in.substring(2);
      } else if (in.equals("/.")) {
        in = "/";
      } else if (in.startsWith("/../") || in.equals("/..")) {
        in = in.length() == 3 ? "/" : in.substring(3);
        // Drops the last output segment: out "/a/b" with in "/../c" leaves out "/a" and in "/c".
        out.setLength(Math.max(out.lastIndexOf("/"), 0));
      } else if (in.equals(".") || in.equals("..")) {
        in = "";
      } else {
        // The search starts at 1 so the segment's own leading '/' is kept with it.
        int i = in.indexOf('/', 1);
        if (i < 0) i = in.length();
        out.append(in.substring(0, i));
        in = in.substring(i);
      }
    }
    return out.toString();
  }

  private static String unescape(String s) {
    if (s.indexOf('%') < 0) return s;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    for (int i = 0; i < s.length(); i++) {
      int c = s.codePointAt(i);
      // Needs two hex digits after '%'; a lone or malformed '%' is copied as an ordinary
      // character.
      if (c == '%' && i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) >= 0
        && Character.digit(s.charAt(i + 2), 16) >= 0) {
        // Decoded bytes are collected raw, so consecutive escapes such as "%C3%A9" form one UTF-8
        // character, "é".
        bytes.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
        i += 2;
      } else {
        // Unescaped characters are re-encoded as UTF-8 so they mix correctly with the decoded
        // bytes.
        byte[] b = new String(Character.toChars(c)).getBytes(StandardCharsets.UTF_8);
        bytes.write(b, 0, b.length);
        // Skips the low surrogate of a supplementary character that codePointAt has already
        // consumed.
        i += Character.charCount(c) - 1;
      }
    }
    return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
  }
}
