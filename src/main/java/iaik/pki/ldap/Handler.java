/*
 * URLStreamHandler for ldap URLs that turns reading the URL into one JNDI attribute lookup.
 * connect only marks the connection as connected. The work happens in getInputStream: it decodes
 * the DN from the path, takes the attribute name from the query, opens a directory context on the
 * URL's host and port, and returns the first value of that attribute as an in-memory stream. The
 * context is closed before the method returns or throws.
 */
package iaik.pki.ldap;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/**
 * Handler for ldap://host:port/dn?attribute URLs (RFC 4516): the connection's input stream is the
 * first value of the attribute (by default certificateRevocationList;binary) of the entry, read
 * through JNDI's LDAP provider with the connection's timeouts.
 */
public class Handler extends URLStreamHandler {

  protected URLConnection openConnection(URL url) {
    return new URLConnection(url) {
      public void connect() {
        connected = true;
      }

      public InputStream getInputStream() throws IOException {
        // substring(1) drops the leading slash. "+" is escaped first so URLDecoder keeps it as a
        // literal plus instead of turning it into a space; "/cn=A+ou=B" becomes "cn=A+ou=B".
        String dn = URLDecoder.decode(url.getPath().substring(1).replace("+", "%2B"), StandardCharsets.UTF_8);
        String attr = url.getQuery();
        // A missing or empty query selects the default CRL attribute.
        if (attr == null || attr.length() == 0) {
          attr = "certificateRevocationList;binary";
        } else if (attr.indexOf('?') >= 0) {
          attr = attr.substring(0, attr.indexOf('?'));
        }
        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        // When the URL has no port, getPort returns -1 and the port is left out of the provider
        // URL.
        env.put(Context.PROVIDER_URL, "ldap://" + url.getHost() + (url.getPort() < 0 ? "" : ":" + url.getPort()));
        // The URLConnection timeouts are passed on to the JNDI LDAP provider.
        env.put("com.sun.jndi.ldap.connect.timeout", String.valueOf(getConnectTimeout()));
        env.put("com.sun.jndi.ldap.read.timeout", String.valueOf(getReadTimeout()));
        // binary attributes come back as byte arrays
        env.put("java.naming.ldap.attributes.binary", attr);
        DirContext ctx = null;
        try {
          ctx = new InitialDirContext(env);
          Attribute a = ctx.getAttributes(dn, new String[] { attr }).get(attr);
          // A missing attribute and an attribute without values both become an IOException.
          if (a == null || a.size() == 0) {
            throw new IOException("No " + attr + " at " + url);
          }
          // Only the first value is returned; the byte[] cast relies on the binary-attribute
          // setting above.
          return new ByteArrayInputStream((byte[])a.get());
        } catch (NamingException ex) {
          throw new IOException("Cannot read " + url + ": " + ex.getMessage(), ex);
        } finally {
          // A failure while closing is ignored, so it cannot replace the returned stream or the
          // exception already thrown.
          if (ctx != null) {
            try {
              ctx.close();
            } catch (NamingException ex) {
              // ignore
            }
          }
        }
      }
    };
  }
}
