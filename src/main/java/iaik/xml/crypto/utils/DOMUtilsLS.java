/*
 * Turns the resolver argument of a parse into a SAX EntityResolver or a DOM LS LSResourceResolver.
 * Both getters return one shared Provider. When the argument is an XMLCryptoContext, each lookup
 * goes through open(): it resolves systemId against baseURI with URI.joinUriReference and
 * dereferences the result with the context's URIDereferencer or a new URIDereferencerImpl. An
 * argument that is already the right resolver type is returned as is.
 */
package iaik.xml.crypto.utils;

import java.io.InputStream;

import javax.xml.crypto.Data;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMURIReference;

import org.w3c.dom.Node;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Resolvers for DOMUtils.parse. The resolver argument may be an LSResourceResolver, an
 * EntityResolver or an XMLCryptoContext; a context reads external resources through its
 * URIDereferencer, or the default one.
 */
public class DOMUtilsLS {

  /**
   * A single Provider with no fields, shared by both getters.
   */
  private static final Provider PROVIDER = new Provider();

  public static Provider getEntityResolverProvider() {
    return PROVIDER;
  }

  public static Provider getLSResourceResolverProvider() {
    return PROVIDER;
  }

  public static class Provider {

    public EntityResolver getEntityResolver(Boolean expandEntities, final Object resolver) {
      if (resolver instanceof XMLCryptoContext) {
        return new EntityResolver() {
          public InputSource resolveEntity(String publicId, String systemId) {
            // SAX gives no base URI here, so systemId is dereferenced exactly as written.
            InputSource source = new InputSource(open((XMLCryptoContext) resolver, systemId, null));
            source.setSystemId(systemId);
            return source;
          }
        };
      }
      // Anything other than an EntityResolver, including null, yields no resolver.
      return resolver instanceof EntityResolver ? (EntityResolver) resolver : null;
    }

    public LSResourceResolver getLSResourceResolver(Boolean expandEntities, final Object resolver,
        LSResourceResolver current) {
      if (resolver instanceof XMLCryptoContext) {
        return new LSResourceResolver() {
          public LSInput resolveResource(String type, String namespaceURI, String publicId,
              String systemId, String baseURI) {
            LSInput input = DOMUtils.getDOMImplementationLS().createLSInput();
            input.setByteStream(open((XMLCryptoContext) resolver, systemId, baseURI));
            input.setSystemId(systemId);
            return input;
          }
        };
      }
      // Otherwise the parser's current resolver is kept rather than replaced with null.
      return resolver instanceof LSResourceResolver ? (LSResourceResolver) resolver : current;
    }
  }

  static InputStream open(XMLCryptoContext context, String systemId, String baseURI) {
    // A context without its own dereferencer falls back to a new URIDereferencerImpl for each
    // call.
    URIDereferencer dereferencer = context.getURIDereferencer() != null
      ? context.getURIDereferencer() : new URIDereferencerImpl();
    try {
      final String uri = baseURI == null ? systemId
        : new URI(baseURI).joinUriReference(new URI(systemId)).toString();
      // The reference has no here-node and no type; only its URI matters to the dereferencer.
      Data data = dereferencer.dereference(new DOMURIReference() {
        public Node getHere() {
          return null;
        }

        public String getURI() {
          return uri;
        }

        public String getType() {
          return null;
        }
      }, context);
      // The dereferencer must return octet data; node-set data fails the cast and is reported
      // below.
      return ((OctetStreamData) data).getOctetStream();
    } catch (Exception e) {
      // Every failure, including URI syntax errors and ClassCastException, becomes an unchecked
      // DOMUtilsException carrying only the message, not the cause.
      throw new DOMUtilsException("Cannot resolve '" + systemId + "'. " + e.getMessage());
    }
  }
}
