package iaik.xml.filter.impl.enc;

import iaik.xml.crypto.utils.DOMUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Decrypted content (UTF-8) wrapped into one element that declares the namespaces in scope at the
 * parent, so that content of several nodes parses as a document with the parent's prefixes.
 */
public class WrapInputStream extends SequenceInputStream {

  public WrapInputStream(InputStream plain, Node parent) {
    // The streams are read in order: start tag, decrypted bytes, then the closing tag.
    super(new SequenceInputStream(new ByteArrayInputStream(startTag(parent)), plain),
      new ByteArrayInputStream("</wrapper>".getBytes(StandardCharsets.UTF_8)));
  }

  private static byte[] startTag(Node parent) {
    StringBuffer tag = new StringBuffer("<wrapper");
    // A parent that is not an element, such as a document, gets a bare wrapper with no
    // declarations.
    if (parent instanceof Element) {
      Map decls = DOMUtils.getInScopeNSDecls((Element) parent);
      for (Iterator it = decls.entrySet().iterator(); it.hasNext();) {
        Map.Entry decl = (Map.Entry) it.next();
        String prefix = (String) decl.getKey();
        // The empty prefix is the default namespace and becomes a plain xmlns attribute.
        tag.append(prefix.length() == 0 ? " xmlns" : " xmlns:" + prefix).append("=\"")
          .append(((String) decl.getValue()).replace("&", "&amp;").replace("<", "&lt;")
            .replace("\"", "&quot;")).append('"');
      }
    }
    return tag.append('>').toString().getBytes(StandardCharsets.UTF_8);
  }
}
