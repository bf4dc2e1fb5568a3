/*
 * Writes each node of the list, in order, to the stream through one DOM LS serializer as UTF-8
 * with no XML declaration. The first node that fails to write stops the loop with IOException. The
 * stream is flushed but not closed.
 */
package iaik.xml.crypto.utils;

import java.io.IOException;
import java.io.OutputStream;

import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;
import org.w3c.dom.NodeList;

/**
 * Writes a list of nodes as an XML fragment in UTF-8, without canonicalization.
 */
public class Serializer {

  private final NodeList nodes;

  private final OutputStream os;

  public Serializer(NodeList nodes, OutputStream os) {
    this.nodes = nodes;
    this.os = os;
  }

  public void serialize() throws IOException {
    DOMImplementationLS ls = DOMUtils.getDOMImplementationLS();
    LSSerializer serializer = ls.createLSSerializer();
    serializer.getDomConfig().setParameter("xml-declaration", Boolean.FALSE);
    LSOutput out = ls.createLSOutput();
    out.setByteStream(os);
    out.setEncoding("UTF-8");
    for (int i = 0; i < nodes.getLength(); i++) {
      // write reports failure by returning false, not by throwing, so the result is checked.
      if (!serializer.write(nodes.item(i), out)) {
        throw new IOException("Cannot serialize " + DOMUtils.nodeToString(nodes.item(i)));
      }
    }
    os.flush();
  }
}
