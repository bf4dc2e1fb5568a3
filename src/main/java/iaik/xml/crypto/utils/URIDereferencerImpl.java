/*
 * Turns URI references from DOM-based XML signature processing into Data. dereference checks its
 * arguments and parses the URI string. Empty or reference-only URIs go to dereferenceInternalURI,
 * which returns node sets from the owning document: the whole document, an element looked up by
 * ID, or the result of xpointer(...) parts evaluated with xmlns(...) prefix bindings. Other URIs
 * go to dereferenceExternalURI, which resolves them against the context base URI and returns the
 * bytes of a URL connection. The private helpers split the fragment by matching parentheses, where
 * an odd run of '^' before a parenthesis escapes it.
 */
package iaik.xml.crypto.utils;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.dom.DOMNodeSetData;
import iaik.xml.filter.impl.dsig.SequenceTraverser;
import iaik.xml.filter.impl.dsig.Traverser;
import iaik.xml.filter.impl.dsig.XPathEvaluator;
import iaik.xml.filter.impl.dsig.XPathException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.crypto.Data;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.URIReference;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dom.DOMURIReference;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class URIDereferencerImpl implements URIDereferencer {
  
  public URIDereferencerImpl() {
    
  }
  
  public Data dereference(URIReference uriReference, XMLCryptoContext context)
    throws URIReferenceException {
    if (uriReference == null) {
      throw new NullPointerException("Argument 'uriReference' can not be null.");
    }
    if (context == null) {
      throw new NullPointerException("Argument 'context' can not be null.");
    }
    
    
    // The null checks come first, so a null argument raises NullPointerException rather than
    // IllegalArgumentException.
    if (!(uriReference instanceof DOMURIReference)
      || !(context instanceof DOMCryptoContext))
    {
      throw new IllegalArgumentException(
        "This " 
          + URIDereferencer.class.getName()
          + " implementation supports the DOM XML mechanism only.");
    }
    
    String uriString = uriReference.getURI();
    if (uriString == null) {
      // URI value is null
      throw new URIReferenceException(
        "Cannot resolve a URI of value 'null'.");
    } 
    
    URI uri = null;
    try {
      // See if the URIReference is a valid RFC 2396 URI 
      uri = new URI(uriString);
    } catch (URIException e) {
      throw new URIReferenceException(
        "URI '" + uriReference.getURI() + "' is not RFC 2396 compliant.", e);      
    }
    
    // Internal resolution needs the here node of the DOM reference, which may be null; external
    // resolution uses only the URI and the context.
    if (uri.isEmpty() || uri.isReference()) {
      // Internal URI reference
      Node here = ((DOMURIReference) uriReference).getHere();
      return dereferenceInternalURI(uri, here, context);
    } else {
      // External URI reference
      return dereferenceExternalURI(uri, context);
    }
    
  }

  
  /**
   * Resolves an empty or same-document URI reference against the document
   * of the here node or, if there is none, the document of the context.
   */
  protected Data dereferenceInternalURI(URI uri, Node here, XMLCryptoContext context)
    throws URIReferenceException {
    
    Document doc = null;
    // The here node's document takes precedence, and the context's document is used only when no
    // here node is given.
    if (here != null) {
      doc = DOMUtils.getOwnerDocument(here);
    } else {
      doc = DOMUtils.getDocFromDOMCryptoContext((DOMCryptoContext) context);
    }
    
    if (doc == null) {
      throw new URIReferenceException(
        "URI '" + uri + "' is reference only, but neither the uriReference nor the context "
          + "contain a node to get the corresponding document from.");
    }
    
    // An empty URI selects the whole document; its first Traverser flag is false, unlike the "/"
    // case further down, which passes true.
    if (uri.isEmpty()) {
      // (The case for uri = "" )
      Traverser data = new Traverser(doc, false, true);
      return new DOMNodeSetData(data);
    }
    
    String xpointerExpression = uri.getReferenceUnescaped();
        
    // A fragment that starts with neither xpointer( nor xmlns( is used as an ID as it stands; the
    // context's ID registrations are asked before doc.getElementById.
    if (!isXPointerExpression(xpointerExpression)) {
      // it MUST be a shorthand XPointer if not xpointer(...)/xmlns(...) 
      // first ask the context for the element then try the document
      
      Element elementByIdInContext = ((DOMCryptoContext)context).getElementById(xpointerExpression);

      if( null == elementByIdInContext){
        elementByIdInContext = doc.getElementById(xpointerExpression);
        if( null == elementByIdInContext){
          throw new URIReferenceException(
            "Sub-resource error resolving shorthand xpointer, id '"
              + xpointerExpression
              + "' is not registered.");
        }
      }
      
      Traverser data = new Traverser(elementByIdInContext, false, true);
      return new DOMNodeSetData(data);
    } 
    // URI reference contains XPointer expressions for sure
    
    Hashtable xmlnsNamespaces = 
      extractXmlnsNamespaces(xpointerExpression);
    
    // Both helpers scan the whole fragment, so every xmlns binding applies to each xpointer part,
    // whatever their order.
    Vector xpointerExpressions = extractXPointerExpressions(xpointerExpression);
      
    Iterator result = Nodes.EMPTY_ITERATOR;
    Enumeration xpointers = xpointerExpressions.elements();
    // Parts are tried in order until one yields a non-empty iterator; if none do, or the fragment
    // has only xmlns parts, result stays EMPTY_ITERATOR and an empty node set is returned.
    while (!result.hasNext() && xpointers.hasMoreElements()) {
      // in case of *multiple* xpointers: stop with the first successful (non-empty)
         
      String xpointerExpr;
      xpointerExpr = (String) xpointers.nextElement(); 
      try {
      // Only an inner text of exactly "/" takes this shortcut, which returns before any XPath
      // evaluation.
      if( "/".equals(xpointerExpr) ){
        // Special case #xpointer( / ), entire doc
        return new DOMNodeSetData( new Traverser( doc, true, true ) );
      }
      
      // here may be null at this point when the document came from the context.
      result = XPathEvaluator
        .newXPathEvaluator(
          xpointerExpr,
          here,
          xmlnsNamespaces,
          (DOMCryptoContext) context
        ).evaluate(doc);
      } catch (XPathException e) {
        // Could not evaluate XPointer XPath "..."
        throw new URIReferenceException(
          "Cannot evaluate URI reference XPointer '"
            + xpointerExpr + "'." + e.getMessage(), e);
      }
    } 
    SequenceTraverser data =
      new SequenceTraverser(result, true, true);

    return new DOMNodeSetData(data);
  }


  protected Data dereferenceExternalURI(URI uri, XMLCryptoContext context) throws URIReferenceException {
    
    // A relative URI needs a base URI from the context that both parses and is absolute; a
    // missing, unparsable or relative base each raises its own URIReferenceException.
    if (! uri.isAbsolute()) {
      if (context.getBaseURI() != null) {
        URI baseUri = null;
        try {
          baseUri = new URI(context.getBaseURI());
        } catch (URIException e) {
          throw new URIReferenceException("Failed to absolutize URI '" 
            + uri.toString()
            + "', base URI '" + context.getBaseURI() 
            + "' given in context is not RFC 2396 compliant.", e);
        }

        if (! baseUri.isAbsolute()) {
          throw new URIReferenceException(
            "Failed to absolutize URI '" + uri.toString()
              + "', base URI '" + context.getBaseURI()
              + "' given in context is not absolute according to RFC 2396.");
        }
            
        try {
          // absolutize the URI against the base URI
          uri = URI.absolutizeURI(baseUri, uri);
        } catch (URIException e) {
          throw new URIReferenceException("Failed to absolutize URI '" + uri.toString()
            + "' with base URI '" + context.getBaseURI() + "' given in context.", e);
        }
      }
      else {
        throw new URIReferenceException(
          "Failed to absolutize URI '" + uri.toString()
            + "', base URI given in context is null.");  
      }
    }

    URL url = null;
    try {
      // The first try uses the URI's toString form; the returned OctetStreamData keeps that form
      // as its URI and the connection's content type, which URLConnection reports as null when
      // unknown.
      url = new URL(uri.toString());
      URLConnection urlCon = url.openConnection();
      return new OctetStreamData(urlCon.getInputStream(), uri.toString(),
                                 urlCon.getContentType());
    } catch (MalformedURLException e) {
      // If new URL failed here, url is still null and the message shows "null".
      throw new URIReferenceException(
        "URI '" + uri.toString() 
          + "' cannot be resolved. URL: " + url, e);
    } catch (IOException e) {
      // retry with an alternative form of the URL
      try {
        // One retry is made after an IOException: with the unescaped form of the URI on a Java
        // version string starting with "1.2.2", otherwise with a URL rebuilt from the first URL's
        // external form.
        if(XSecProvider.getSysProperty("java.version").startsWith("1.2.2")) {
          url = new URL(uri.toUnescapedString());
          URLConnection urlCon = url.openConnection();
          return new OctetStreamData(urlCon.getInputStream(), uri.toString(),
                                     urlCon.getContentType());
        }
        else {
          url = new URL(url.toExternalForm());
          URLConnection urlCon = url.openConnection();
          return new OctetStreamData(urlCon.getInputStream(), uri.toString(),
                                     urlCon.getContentType());
        }
      } catch (MalformedURLException e2) {
        throw new URIReferenceException(
          "URI '" + uri.toString() 
            + "' cannot be resolved. URL: " + url, e2);
      } 
      catch (IOException e3) {
        throw new URIReferenceException(
          "URI '" + uri.toString() 
            + "' cannot be resolved. URL: " + url, e3);
      }
    }
  }
  
  /**
   * start must be the index just after an opening parenthesis, whose count is already held by
   * pendingBraces = 1; it returns the index of the matching ')'. For example, "xpointer(id('a'))"
   * with start 9 scans "id('a'))": the '(' raises the count to 2, and the two ')' lower it to 0 at
   * i = 7, so i = 8 and 8 + 9 - 1 = 16 is returned.
   */
  private static int findClosingBrace(final String xpointerExpression, int start)
    throws URIReferenceException {
    int i = 0;
    int pendingBraces = 1;
    char[] chars = xpointerExpression.substring(start).toCharArray();
    while (i < chars.length && pendingBraces > 0) {
      switch (chars[i]) { 
        case '(':
          int count = 0;
          // Counts the '^' characters just before the parenthesis: "^)" (one) is escaped and
          // ignored, while "^^)" (two) counts. The backward walk stops at the opening '(' at start
          // - 1 at the latest, so it cannot go below zero.
          while (xpointerExpression.charAt(start + i - count - 1) == '^') {
            count++;
          } 
          if (count % 2 == 0) pendingBraces++;
          break;
        case ')':
          count = 0;
          while (xpointerExpression.charAt(start + i - count - 1) == '^') {
            count++;
          } 
          if (count % 2 == 0) pendingBraces--;
          break;
        default:
          // other chars
      }
      i++;
    }
    // Reaching the end of the string with parentheses still open is an error rather than a partial
    // result.
    if (pendingBraces == 0) {
      return i + start - 1;
    } else {
      throw new URIReferenceException(
        "Cannot find closing brace in URI reference XPointer '" 
          + xpointerExpression + "'.");
    }
  }
  
  /**
   * Returns the raw inner text of each xpointer(...) part in order of appearance, with '^' escapes
   * left in place. For example, "xmlns(p=u)xpointer(//p:a)" gives ["//p:a"].
   */
  private static Vector extractXPointerExpressions(String xpointerExpression)
    throws URIReferenceException {
    Vector xpointerExpressions = new Vector();
    int lastClosingBrace = 0; 
    int nextStart = 0;

    // extract all the xpointer expressions
    while ((nextStart = xpointerExpression.indexOf("xpointer(", 
      lastClosingBrace)) >= 0) {
             
      // The post-increment below moves the next search to just past the matched ')', so nested
      // xpointer( text inside a part is not extracted again.
      lastClosingBrace = findClosingBrace(xpointerExpression, 
        nextStart + "xpointer(".length());
      
      // inner, maybe nested, between the two outer braces
      xpointerExpressions.add(
        xpointerExpression.substring(
          nextStart + "xpointer(".length(),
          lastClosingBrace++));

    }
    
    return xpointerExpressions;
  }
  
  /**
   * Maps each xmlns(prefix=value) part to prefix -> value, splitting at the first '=' without
   * trimming, so "xmlns(p=u)" gives "p" -> "u"; a later part with the same prefix replaces the
   * earlier one.
   */
  private static Hashtable extractXmlnsNamespaces(String xpointerExpression)
    throws URIReferenceException {
    Hashtable xmlnsNamespaces = new Hashtable(4);
    int lastClosingBrace = 0; 
    int nextStart = 0;

    // parse for namespaces occurring anywhere 
    while ((nextStart = xpointerExpression.indexOf("xmlns(", 
      lastClosingBrace)) >= 0) {
            
      // xmlns mapping top level //
      lastClosingBrace = findClosingBrace(xpointerExpression, 
        nextStart + "xmlns(".length());
      
      // inner, maybe nested, between the two outer braces
      String inner = xpointerExpression.substring(
                       nextStart + "xmlns(".length(),
                       lastClosingBrace++);
    
      // An xmlns part with no '=' fails the whole dereference instead of being skipped.
      int equalsSign = inner.indexOf('=');
      if (-1 == equalsSign)
        throw new URIReferenceException("Cannot find equals sign '='" +
          " in xmlns XPointer part '" + inner + "'.");

      xmlnsNamespaces.put(inner.substring(0, equalsSign),
                          inner.substring(equalsSign+1, inner.length()));      
    }
    
    return xmlnsNamespaces;
  }
  
  // Returns true if the fragment of the URI starts with
  // 'xmlns(' or 'xpointer('
  public static boolean isSameDocumentFullXPointer(String pointer)
    throws URIReferenceException {
    
    // The whole string is parsed as a URI first, so input that is not RFC 2396 compliant throws
    // instead of returning false.
    URI uri;
    try {
      // See if the URIReference is a valid RFC 2396 URI 
      uri = new URI(pointer);
    } catch (URIException e) {
      throw new URIReferenceException(
        "URI '" + pointer + "' is not RFC 2396 compliant.", e);      
    }
    
    return isXPointerExpression(uri.getReferenceUnescaped());
  }
  
  private static boolean isXPointerExpression(String xpointerExpression) {
    // The match is case-sensitive and allows no leading whitespace, so " xpointer(...)" is treated
    // as a shorthand ID.
    return (xpointerExpression.startsWith("xpointer(")
                || xpointerExpression.startsWith("xmlns("));
  }

}
