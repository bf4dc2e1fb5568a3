/*
 * Adapts a URIDereferencer to the JAXP URIResolver that an XSLT processor calls for xsl:import,
 * xsl:include and document(). resolve makes href absolute against base and dereferences it with
 * the stylesheet's document as the here node. Octet results become a StreamSource, and node-set
 * results become a DOMSource of their first node. Any failure becomes a TransformerException
 * naming the href.
 */
package iaik.xml.filter.impl.dsig;

import iaik.xml.crypto.utils.URI;

import java.util.Iterator;

import javax.xml.crypto.Data;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMURIReference;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Resolves the URIs an XSLT stylesheet names (xsl:import, xsl:include, document()) through a
 * URIDereferencer. Same-document references are taken from the stylesheet's document.
 */
public class URIResolverImpl implements URIResolver {

  private final URIDereferencer dereferencer;

  private final XMLCryptoContext context;

  private final Document stylesheetDocument;

  public URIResolverImpl(URIDereferencer dereferencer, XMLCryptoContext context,
      Document stylesheetDocument) {
    this.dereferencer = dereferencer;
    this.context = context;
    this.stylesheetDocument = stylesheetDocument;
  }

  public Source resolve(String href, String base) throws TransformerException {
    try {
      // Fragment-only references, and calls without a base, keep href unchanged. Otherwise base
      // and href are joined, and the result also becomes the system id of the returned Source.
      final String uri = (base == null || href.startsWith("#")) ? href
        : new URI(base).joinUriReference(new URI(href)).toString();
      Data data = dereferencer.dereference(new DOMURIReference() {
        // Returning the stylesheet's document makes same-document references resolve inside the
        // stylesheet.
        public Node getHere() {
          return stylesheetDocument;
        }

        public String getURI() {
          return uri;
        }

        public String getType() {
          return null;
        }
      }, context);
      if (data instanceof OctetStreamData) {
        return new StreamSource(((OctetStreamData) data).getOctetStream(), uri);
      }
      Iterator nodes = ((NodeSetData) data).iterator();
      // Only the first node of a node set is passed on, and an empty set yields a DOMSource with a
      // null node. A result that is neither octets nor a node set fails the cast and is reported
      // through the catch below.
      return new DOMSource(nodes.hasNext() ? (Node) nodes.next() : null, uri);
    } catch (Exception e) {
      throw new TransformerException("Cannot resolve '" + href + "'. " + e.getMessage(), e);
    }
  }
}
