/*
 * Decodes base64 input into an octet stream. Octet input is read directly, node-set input
 * contributes the concatenated values of its text and CDATA nodes, and any other data is rejected.
 */
package iaik.xml.crypto.alg.transform;

import iaik.utils.Base64InputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import javax.xml.crypto.Data;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.TransformException;

import org.w3c.dom.Node;

/**
 * The base64 decoding transform. A node-set input is first reduced to the string value of its
 * text nodes.
 */
public class Base64TransformService extends TransformServiceImpl {

  public Data transform(Data data, XMLCryptoContext context) throws TransformException {
    InputStream in;
    if (data instanceof OctetStreamData) {
      in = ((OctetStreamData) data).getOctetStream();
    } else if (data instanceof NodeSetData) {
      StringBuffer text = new StringBuffer();
      for (Iterator it = ((NodeSetData) data).iterator(); it.hasNext();) {
        Node n = (Node) it.next();
        // Only text and CDATA nodes count, so elements, attributes and comments in the node-set
        // add nothing; values join in the iterator's order.
        if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
          text.append(n.getNodeValue());
        }
      }
      in = new ByteArrayInputStream(text.toString().getBytes(StandardCharsets.US_ASCII));
    } else {
      throw new TransformException("Data of type " + data.getClass().getName() + " not supported by " + getAlgorithm() + ".");
    }
    try {
      // The whole decoded output is read into memory first, so decoding errors surface here as
      // TransformException rather than later when the result is read.
      return new OctetStreamData(new ByteArrayInputStream(new Base64InputStream(in, true).readAllBytes()));
    } catch (IOException e) {
      throw new TransformException("Base64 decoding failed. " + e.getMessage(), e);
    }
  }
}
