package iaik.xml.filter.impl.dsig;

import iaik.xml.crypto.utils.URI;
import iaik.xml.crypto.utils.URIException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.Stack;
import java.util.TreeMap;

import org.w3c.dom.Attr;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;

public class Canonicalizer {

  private Writer writer;

  private ByteArrayOutputStream buffer = new ByteArrayOutputStream();

  private Iterator nodeIterator;

  private boolean finished = false;

  private boolean exclusive = false;

  private Set inclusivePrefixes = new HashSet();

  private boolean withComments = false;

  private Stack stateStack = new Stack();

  private Map elementStates = new HashMap();

  private Stack renderedStack = new Stack();

  private SortedMap sortedAttrs = new TreeMap();

  private boolean startTagWritten = false;

  private List pendingText = null;

  private boolean fixupXmlBase = false;

  private static final char[] carriageReturnRef = new char[] { '&', '#', 'x',
      'D', ';' };

  private static final char[] ampRef = new char[] { '&', 'a', 'm', 'p', ';' };

  private static char[] tabRef = new char[] { '&', '#', 'x', '9', ';' };

  private static char[] newlineRef = new char[] { '&', '#', 'x', 'A', ';' };

  private static final char[] ltRef = new char[] { '&', 'l', 't', ';' };

  private static final char[] gtRef = new char[] { '&', 'g', 't', ';' };

  private static final char[] quotRef = new char[] { '&', 'q', 'u', 'o', 't',
      ';' };

  private static final char[] piOpen = new char[] { '<', '?' };

  private static final char[] piClose = new char[] { '?', '>' };

  private static final char[] commentOpen = new char[] { '<', '!', '-', '-' };

  private static final char[] commentClose = new char[] { '-', '-', '>' };

  private static final char[] xmlnsDecl = new char[] { ' ', 'x', 'm', 'l', 'n',
      's', '=', '"', '"' };

  private static final String XMLNS_PREFIX = "xmlns".intern();

  private static final String XML_NAMESPACE = "http://www.w3.org/XML/1998/namespace"
      .intern();

  /**
   * Switches the tab and newline character references to the legacy form
   * without the trailing semicolon.
   */
  public static void setBackToCompatibilityPrior1_13() {
    tabRef = new char[] { '&', '#', 'x', '9' };
    newlineRef = new char[] { '&', '#', 'x', 'A' };
  }

  public Canonicalizer(Iterator nodeIterator, boolean withComments,
      boolean exclusive, List inclusiveNSPrefixes) {
    this(nodeIterator, withComments, exclusive, false, inclusiveNSPrefixes);
  }

  public Canonicalizer(Iterator nodeIterator, boolean withComments,
      boolean exclusive, boolean fixupXmlBase, List inclusiveNSPrefixes) {
    if (nodeIterator == null) {
      throw new NullPointerException(
          "Argument 'nodeIterator' can not be null");
    }
    this.nodeIterator = nodeIterator;
    this.withComments = withComments;
    this.exclusive = exclusive;
    this.fixupXmlBase = fixupXmlBase;
    
    if (!exclusive && inclusiveNSPrefixes != null) {
      throw new IllegalArgumentException(
          "If argument 'exclusive' is false, argument 'inclusiveNSPrefixes' "
              + "must be null");
    }

    if (exclusive && inclusiveNSPrefixes != null) {
      String next;
      for (Iterator it = inclusiveNSPrefixes.iterator(); it.hasNext();) {
        next = (String) it.next();
        if ("#default".equals(next)) {
          this.inclusivePrefixes.add("");
        } else {
          this.inclusivePrefixes.add(next);
        }
      }
    }

    try {
      this.writer = new OutputStreamWriter(this.buffer, "UTF8");
    } catch (UnsupportedEncodingException ex) {
      throw new RuntimeException(ex.getMessage());
    }
  }

  public byte[] processNextNode() {
    if (finished) {
      // iterator has already been processed
      return null;
    }

    this.buffer.reset();

    try {
      if (!this.nodeIterator.hasNext()) {
        // iterator has just been processed
        enterNode(null);
        finished = true;
      } else {
        Node node = (Node) nodeIterator.next();
        enterNode(node);
        ElementState entry;

        switch (node.getNodeType()) {
        case Node.ELEMENT_NODE:
          entry = (ElementState) this.stateStack.peek();
          entry.rendered = true;
          String prefix = node.getPrefix();
          entry.visiblePrefixes.add((prefix == null) ? "" : prefix);
          pendingText = null;
          break;
        case Node.ATTRIBUTE_NODE:
          entry = (ElementState) this.stateStack.peek();
          Attr attr = (Attr) node;
          if (XMLNS_PREFIX.equals(attr.getLocalName())) {
            if (attr.getNodeValue() != null
                && attr.getNodeValue().length() > 0) {
              entry.attrs.put("", attr);
            }
          } else if (XMLNS_PREFIX.equals(attr.getPrefix())
              || "xmlns:xml".equals(attr.getName())) {
            entry.attrs.put(attr.getLocalName(), attr);
          } else {
            String namespace = attr.getNamespaceURI();
            String localName = attr.getLocalName();
            String attrPrefix = attr.getPrefix();
            if (localName == null) {
              localName = attr.getName();
            }
            sortedAttrs.put((namespace == null ? "" : namespace) + "\u0000"
                + localName, attr);
            if (attrPrefix != null && attrPrefix.length() > 0) {
              entry.visiblePrefixes.add(attrPrefix);
            }
          }
          break;
        case Node.TEXT_NODE:
        case Node.CDATA_SECTION_NODE:
          if (pendingText != null && pendingText.remove(node)) {
            break;
          }
          for (Node text = node; text != null
              && (text.getNodeType() == Node.CDATA_SECTION_NODE || text
                  .getNodeType() == Node.TEXT_NODE); text = text
              .getNextSibling()) {
            writeText((CharacterData) text);
            if (pendingText == null) {
              pendingText = new ArrayList();
            }
            pendingText.add(text);
          }
          break;
        case Node.PROCESSING_INSTRUCTION_NODE:
          writePI((ProcessingInstruction) node);
          break;
        case Node.COMMENT_NODE:
          if (withComments) {
            writeComment((Comment) node);
          }
          break;
        default:
          break;
        }
      }
      this.writer.flush();
      return this.buffer.toByteArray();
    } catch (IOException ioe) {
      throw new RuntimeException(
          "Canonicalization ERROR. Writing to the internal buffer failed. "
              + ioe.getMessage());
    }
  }

  private Element findOwnerElement(Node node) {
    if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
      return ((Attr) node).getOwnerElement();
    }
    Node parent = node.getParentNode();
    if (parent == null) {
      return null;
    }
    return parent.getNodeType() == Node.ELEMENT_NODE ? (Element) parent : null;
  }

  private int compareToDocumentElement(Node node) {
    Element owner = findOwnerElement(node);
    if (owner == null) {
      // the node is at the document level (comment or pi)
      Document doc = node.getOwnerDocument();
      NodeList nodes = doc.getChildNodes();
      int i, documentElementIndex = -1, nodeIndex = -1;
      for (i = 0; i < nodes.getLength(); i++) {
        Node current = nodes.item(i);
        if (current == doc.getDocumentElement()) {
          documentElementIndex = i;
        } else if (current == node) {
          nodeIndex = i;
        }
      }
      if (documentElementIndex > nodeIndex) {
        return -1;
      } else if (documentElementIndex < nodeIndex) {
        return +1;
      } else {
        return 0;
      }
    }
    return 0;
  }

  private boolean isAttrOfTop(Node node) {
    if (this.stateStack.isEmpty()) {
      return false;
    }
    if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
      ElementState top = (ElementState) this.stateStack.peek();
      return findOwnerElement(node) == top.element;
    }
    return false;
  }

  private void enterNode(Node node) throws IOException {
    ElementState ancestor;
    Element ancestorElem;
    Stack ancestors = new Stack();
    Element element;
    if (node == null) {
      element = null;
      if (!this.startTagWritten && !this.stateStack.isEmpty()) {
        renderStartTag();
        startTagWritten = true;
      }
    } else {
      if (node.getNodeType() == Node.ELEMENT_NODE) {
        ancestors.push(node);
      }
      ancestorElem = findOwnerElement(node);
      while (ancestorElem != null && !this.elementStates.containsKey(ancestorElem)) {
        ancestors.push(ancestorElem);
        ancestorElem = findOwnerElement(ancestorElem);
      }
      element = ancestorElem;

      if (!this.startTagWritten && !this.stateStack.isEmpty()
          && !isAttrOfTop(node)) {
        // rendering of start tag not written yet
        renderStartTag();
        startTagWritten = true;
      }
    }

    while (!this.stateStack.isEmpty()) {
      ancestor = (ElementState) this.stateStack.peek();
      if (ancestor.element != element) {
        renderEndTag();
        ancestor = (ElementState) this.stateStack.pop();
        this.elementStates.remove(ancestor.element);
        sortedAttrs.clear();
      } else {
        break;
      }
    }

    Map inheritedAttrs = null;

    if (!ancestors.isEmpty()) {
      if (!this.exclusive) {
        /*
         * this is exclusive==false and now we can process the inherited
         * attributes
         */
        inheritedAttrs = new HashMap();
        if (!this.stateStack.isEmpty()) {
          inheritedAttrs = ((ElementState) stateStack.peek()).inheritedAttrs;
        }
      }
      sortedAttrs.clear();
      startTagWritten = false;
    }
    while (!ancestors.isEmpty()) {
      ancestorElem = (Element) ancestors.pop();
      ElementState state = new ElementState(ancestorElem);
      Map inheritedAttrsDash = null;
      if (!this.exclusive) {
        inheritedAttrsDash = new HashMap();
        inheritedAttrsDash.putAll(inheritedAttrs);

        /*
         * this is to fixup xml:base
         */
        NamedNodeMap attrs = ancestorElem.getAttributes();
        for (int j = 0; j < attrs.getLength(); j++) {
          Attr attr = (Attr) attrs.item(j);
          if (!"xml".equals(attr.getPrefix())) {
            continue; // not an xml-attribute
          }
          if (fixupXmlBase && ("id".equals(attr.getLocalName()) || "base"
              .equals(attr.getLocalName()))) {
            if (fixupXmlBase && "base".equals(attr.getLocalName())) {
              Attr oldAttr = (Attr) inheritedAttrs.get(attr.getNamespaceURI() + "\u0000" + attr.getLocalName());
              Attr node2Write = oldAttr;
              if (node2Write == null) {
                node2Write = attr;
              } else if (ancestorElem != node) { // the node's own base is joined in renderStartTag
                try {
                  URI currentBase = new URI(node2Write.getValue());
                  URI relative = new URI(attr.getValue());
                  URI uri = currentBase.joinUriReference(relative);
                  node2Write = ancestorElem.getOwnerDocument().createAttributeNS(attr.getNamespaceURI(), attr.getLocalName());
                  node2Write.setValue(uri.toString());
                  node2Write.setPrefix("xml");
                } catch (URIException e) {
                  throw new IOException(e.getMessage());
                } 
              }
              if (node2Write != null) {
                inheritedAttrsDash.put(attr.getNamespaceURI() + "\u0000" + attr.getLocalName(), node2Write);
              }
            } else if (fixupXmlBase && "id".equals(attr.getLocalName())) {
              // xml:id is not inherited
            }
          } else {
            inheritedAttrsDash.put(attr.getNamespaceURI() + "\u0000" + attr.getLocalName(), attr);
          }
        }
      }
      inheritedAttrs = inheritedAttrsDash;
      state.inheritedAttrs = inheritedAttrs;
      this.stateStack.push(state);
      this.elementStates.put(ancestorElem, state);
    }
  }

  private void writePI(ProcessingInstruction node) throws IOException {
    int position = compareToDocumentElement(node);
    if (position > 0) {
      this.writer.write('\n');
    }
    this.writer.write(piOpen);
    this.writer.write(node.getTarget());
    String data = node.getData();
    if (data != null && data.length() > 0) {
      this.writer.write(' ');
      char[] buffer = data.toCharArray();
      int nc = 0;
      int start = 0;
      for (int i = 0; i < buffer.length; i++) {
        if (buffer[i] == '\r') {
          this.writer.write(buffer, start, nc);
          start = start + nc + 1;
          nc = 0;
          this.writer.write(carriageReturnRef);
        } else {
          nc++;
        }
      }
      if (nc > 0) {
        this.writer.write(buffer, start, nc);
      }
    }
    this.writer.write(piClose);
    if (position < 0) {
      this.writer.write('\n');
    }
  }

  private void writeComment(Comment node) throws IOException {
    int position = compareToDocumentElement(node);
    if (position > 0) {
      this.writer.write('\n');
    }
    this.writer.write(commentOpen);
    this.writer.write(node.getNodeValue());
    this.writer.write(commentClose);
    if (position < 0) {
      this.writer.write('\n');
    }
  }

  private void writeAttribute(Attr attr) throws IOException {
    this.writer.write(' ');
    this.writer.write(attr.getNodeName());
    this.writer.write('=');
    this.writer.write('"');
    String value = attr.getNodeValue();
    if (value != null && value.length() > 0) {
      char[] buffer = value.toCharArray();
      int nc = 0;
      int start = 0;
      for (int i = 0; i < buffer.length; i++) {
        switch (buffer[i]) {
        case '<':
          this.writer.write(buffer, start, nc);
          start = start + nc + 1;
          nc = 0;
          this.writer.write(ltRef);
          break;
        case '&':
          this.writer.write(buffer, start, nc);
          start = start + nc + 1;
          nc = 0;
          this.writer.write(ampRef);
          break;
        case '"':
          this.writer.write(buffer, start, nc);
          start = start + nc + 1;
          nc = 0;
          this.writer.write(quotRef);
          break;
        case 9:
          this.writer.write(buffer, start, nc);
          start = start + nc + 1;
          nc = 0;
          this.writer.write(tabRef);
          break;
        case 10:
          this.writer.write(buffer, start, nc);
          start = start + nc + 1;
          nc = 0;
          this.writer.write(newlineRef);
          break;
        case 13:
          this.writer.write(buffer, start, nc);
          start = start + nc + 1;
          nc = 0;
          this.writer.write(carriageReturnRef);
          break;
        default:
          nc++;
        }
      }
      if (nc > 0) {
        this.writer.write(buffer, start, nc);
      }
    }
    this.writer.write('"');
  }

  private void writeText(CharacterData node) throws IOException {
    String text = node.getNodeValue();
    if (text != null && text.length() > 0) {
      char[] buffer = text.toCharArray();
      int nc = 0;
      int start = 0;
      for (int i = 0; i < buffer.length; i++) {
        switch (buffer[i]) {
        case '<':
          this.writer.write(buffer, start, nc);
          start = start + nc + 1;
          nc = 0;
          this.writer.write(ltRef);
          break;
        case '>':
          this.writer.write(buffer, start, nc);
          start = start + nc + 1;
          nc = 0;
          this.writer.write(gtRef);
          break;
        case '&':
          this.writer.write(buffer, start, nc);
          start = start + nc + 1;
          nc = 0;
          this.writer.write(ampRef);
          break;
        case '\r':
          this.writer.write(buffer, start, nc);
          start = start + nc + 1;
          nc = 0;
          this.writer.write(carriageReturnRef);
          break;
        default:
          nc++;
        }
      }
      if (nc > 0) {
        this.writer.write(buffer, start, nc);
      }
    }
  }

  private ElementState findStateWithPrefix(String prefix) {
    for (ListIterator it = this.renderedStack.listIterator(this.renderedStack
        .size()); it.hasPrevious();) {
      ElementState state = (ElementState) it.previous();
      if (state.visiblePrefixes.contains(prefix)) {
        return state;
      }
    }
    return null;
  }

  private void renderStartTag() throws IOException {
    ElementState state = (ElementState) this.stateStack.peek();
    ElementState parentState = this.renderedStack.isEmpty() ? null
        : (ElementState) this.renderedStack.peek();
    Element element = state.element;

    if (state.rendered) {
      this.writer.write('<');
      this.writer.write(element.getNodeName());
    }

    if (parentState != null) {
      state.renderedNs.putAll(parentState.renderedNs);
    }

    if (state.rendered && 
        !state.attrs.containsKey("")) {
      if (!this.exclusive || inclusivePrefixes.contains("")) {
        if (parentState != null && parentState.attrs.containsKey("")) {
          this.writer.write(xmlnsDecl);
          state.renderedNs.put("", "");
        }
      } else if (state.visiblePrefixes.contains("")) {
        ElementState another = findStateWithPrefix("");
        if (another != null && another.attrs.containsKey("")) {
          this.writer.write(xmlnsDecl);
          state.renderedNs.put("", "");
        }
      }
    }
    Iterator it = state.attrs.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry entry = (Map.Entry) it.next();
      String prefix = (String) entry.getKey();
      Attr attr = (Attr) entry.getValue();
      String nodeValue = attr.getNodeValue();
      boolean wNS = false;

      if ("xml".equals(prefix) && XML_NAMESPACE.equals(nodeValue)) {
        continue; // skip
      }

      if (this.exclusive && !inclusivePrefixes.contains(prefix)) {
        if (state.rendered && state.visiblePrefixes.contains(prefix)) {
          if (!state.renderedNs.containsKey(prefix)) {
            wNS = true;
          } else {
            ElementState fromElementState = findStateWithPrefix(prefix);
            Attr writtenAttr = (Attr) fromElementState.attrs.get(prefix);
            wNS = (writtenAttr == null || !nodeValue.equals(writtenAttr.getNodeValue()));
          }
        }
      } else {
        if (parentState != null) {
          Attr parentAttr = (Attr) parentState.attrs.get(prefix);
          wNS = (parentAttr == null || !nodeValue.equals(parentAttr.getNodeValue()));
        }
        else
          wNS = true;
      }
      if (wNS) {
        writeAttribute(attr);
        state.renderedNs.put(prefix, nodeValue);
      }
    }
    if (!this.exclusive && state.rendered) {
      if (parentState == null
          || parentState.element != findOwnerElement(element)) {
        Map inheritedAttrsDash = new HashMap();
        inheritedAttrsDash.putAll(state.inheritedAttrs);

        // this is to fixup xml:base
        if (inheritedAttrsDash.containsKey(XML_NAMESPACE + "\u0000" + "base")) {
          Attr baseAttr = (Attr) inheritedAttrsDash.get(XML_NAMESPACE + "\u0000" + "base");
          if (parentState != null && parentState.baseAttr == baseAttr) {
            inheritedAttrsDash.remove(XML_NAMESPACE + "\u0000" + "base");
          } else {
            state.baseAttr = baseAttr;
            state.inheritedAttrs.remove(XML_NAMESPACE + "\u0000" + "base");
          }
        }
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
          Attr attribute = (Attr) attributes.item(i);
          /*
           * to check for other xml: attribute
           */
          if (!"xml".equals(attribute.getPrefix())) {
            continue;
          }
          String localName = attribute.getLocalName();
          String namespace = attribute.getNamespaceURI();
          String key = namespace + "\u0000" + localName;
          if (fixupXmlBase && "base".equals(localName)) {
            Attr base = (Attr) inheritedAttrsDash.get(key);
            Attr node2Write = base;
            try {
              if (base != attribute) {
                URI baseUri = new URI(base.getValue());
                URI attrUri = new URI(attribute.getValue());
                URI uri = baseUri.joinUriReference(attrUri);

                Attr tmp = element.getOwnerDocument().createAttributeNS(attribute.getNamespaceURI(), attribute.getLocalName());
                tmp.setValue(uri.toString());
                tmp.setPrefix("xml");
                node2Write = tmp;
              } 
              inheritedAttrsDash.put(key, node2Write); 
            } catch (URIException e) {
              throw new IOException(e.getMessage());
            }
          } else if (fixupXmlBase && "id".equals(localName)) {
            inheritedAttrsDash.remove(key);
          } else {
            inheritedAttrsDash.remove(key);
          }
        }
        sortedAttrs.putAll(inheritedAttrsDash);
      }
    }
    it = sortedAttrs.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry entry = (Map.Entry) it.next();
      writeAttribute((Attr) entry.getValue());
    }

    if (state.rendered) {
      this.writer.write('>');
      this.renderedStack.push(state);
    }
  }

  private void renderEndTag() throws IOException {
    ElementState state = (ElementState) this.stateStack.peek();
    if (state.rendered) {
      this.writer.write('<');
      this.writer.write('/');
      this.writer.write(state.element.getNodeName());
      this.writer.write('>');
      this.renderedStack.pop();
    }
  }

  private static class ElementState {
    Element element;
    Map renderedNs = new HashMap();
    Attr baseAttr;
    Map inheritedAttrs = new HashMap();
    Map attrs = new TreeMap();
    Set visiblePrefixes = new HashSet();
    boolean rendered = false;

    ElementState(Element element) {
      this.element = element;
    }
  }

}
