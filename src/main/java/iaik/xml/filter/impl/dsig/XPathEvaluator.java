/*
 * Compiles an XPath expression once, using a JAXP XPath whose namespace context answers from the
 * caller's prefix table. It then evaluates the compiled form either to a node set over a whole
 * document or to a boolean at a context node. When a here node is supplied, here() in the text is
 * rewritten to the variable $here, and a variable resolver returns that node. The text as the
 * caller wrote it is kept only for error messages.
 */
package iaik.xml.filter.impl.dsig;

import iaik.xml.crypto.utils.Nodes;

import java.util.Hashtable;
import java.util.Iterator;

import javax.xml.XMLConstants;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;
import javax.xml.xpath.XPathVariableResolver;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Evaluates an XPath expression (JAXP) with the given prefix to namespace bindings. The here()
 * function of XML Signature is supported by binding it as a variable to the here node.
 */
public class XPathEvaluator {

  private final XPathExpression expression;

  /**
   * The text before any here() rewriting, so errors show what the caller passed.
   */
  private final String text;

  private XPathEvaluator(XPathExpression expression, String text) {
    this.expression = expression;
    this.text = text;
  }

  public static XPathEvaluator newXPathEvaluator(String expression, final Node here,
      final Hashtable namespaces, DOMCryptoContext context) throws XPathException {
    XPath xpath = XPathFactory.newInstance().newXPath();
    xpath.setNamespaceContext(new NamespaceContext() {
      public String getNamespaceURI(String prefix) {
        // The caller's table is consulted first, then the built-in xml binding. An unbound prefix
        // gets the empty namespace URI instead of null.
        String ns = namespaces == null ? null : (String) namespaces.get(prefix);
        // The table may rebind xml; the standard binding applies only when the table has no entry
        // for it.
        if (ns == null && XMLConstants.XML_NS_PREFIX.equals(prefix)) return XMLConstants.XML_NS_URI;
        return ns == null ? XMLConstants.NULL_NS_URI : ns;
      }

      public String getPrefix(String namespaceURI) {
        return null;
      }

      public Iterator getPrefixes(String namespaceURI) {
        return null;
      }
    });
    String expr = expression;
    if (here != null) {
      // A plain text replacement of every "here()" occurrence; the expression is not parsed for
      // it.
      expr = expr.replace("here()", "$here");
      xpath.setXPathVariableResolver(new XPathVariableResolver() {
        public Object resolveVariable(QName name) {
          // Every other variable name resolves to null.
          return "here".equals(name.getLocalPart()) ? here : null;
        }
      });
    }
    try {
      return new XPathEvaluator(xpath.compile(expr), expression);
    } catch (XPathExpressionException e) {
      // Syntax errors surface here, at construction time, quoting the caller's text.
      throw new XPathException("Cannot compile XPath '" + expression + "'. " + e.getMessage(), e);
    }
  }

  /** The nodes the expression selects from the document root, in document order. */
  public Iterator evaluate(Document document) throws XPathException {
    try {
      // Evaluation starts at the document node, so relative paths are taken from the root.
      return Nodes.iterator((NodeList) expression.evaluate(document, XPathConstants.NODESET));
    } catch (XPathExpressionException e) {
      throw new XPathException("Cannot evaluate XPath '" + text + "'. " + e.getMessage(), e);
    }
  }

  /** The expression's value at the given context node, converted to a boolean. */
  public boolean evaluateBoolean(Node context) throws XPathException {
    try {
      // Uses XPath boolean conversion: a non-empty node set, a non-zero number or a non-empty
      // string gives true.
      return ((Boolean) expression.evaluate(context, XPathConstants.BOOLEAN)).booleanValue();
    } catch (XPathExpressionException e) {
      throw new XPathException("Cannot evaluate XPath '" + text + "'. " + e.getMessage(), e);
    }
  }
}
