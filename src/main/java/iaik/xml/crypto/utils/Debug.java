package iaik.xml.crypto.utils;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Iterator;
import java.util.logging.Logger;

import javax.xml.crypto.Data;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.XMLCryptoContext;

import org.w3c.dom.Node;

/**
 * Debug output: a context may carry an OutputStream under {@link #DEBUG_OUTPUT_STREAM}, to which
 * transforms and encryption write their intermediate data.
 */
public class Debug {

  public static final String DEBUG_OUTPUT_STREAM = "iaik.xml.crypto.debug.OutputStream";

  private static final Logger LOG = Logger.getLogger("iaik.xml.crypto");

  public static OutputStream getOutputStreamFrom(XMLCryptoContext ctx) {
    // A property of another type makes this cast throw ClassCastException. A null context or a
    // missing property gives null.
    return ctx == null ? null : (OutputStream) ctx.getProperty(DEBUG_OUTPUT_STREAM);
  }

  public static OutputStreamWriter getOutputStreamWriterFrom(XMLCryptoContext ctx) {
    OutputStream os = getOutputStreamFrom(ctx);
    // This writer uses the platform default charset, while data() writes node sets as UTF-8.
    return os == null ? null : new OutputStreamWriter(os);
  }

  public static void topLevelLog(String message) {
    LOG.warning(message);
  }

  /**
   * Writes the given data to the debug stream. Octet data is read and handed back as a fresh
   * OctetStreamData with the same URI and MIME type; node-sets are listed node by node.
   */
  public static Data data(Data data, OutputStream os) throws IOException {
    if (data instanceof OctetStreamData) {
      OctetStreamData osd = (OctetStreamData) data;
      // Reading drains the original stream, so callers must continue with the returned Data rather
      // than the one they passed in.
      byte[] bytes = osd.getOctetStream().readAllBytes();
      os.write(bytes);
      os.write('\n');
      os.flush();
      return new OctetStreamData(new ByteArrayInputStream(bytes), osd.getURI(), osd.getMimeType());
    }
    if (data instanceof NodeSetData) {
      // The writer is only flushed, never closed, so the debug stream stays open for later writes.
      OutputStreamWriter w = new OutputStreamWriter(os, "UTF-8");
      for (Iterator it = ((NodeSetData) data).iterator(); it.hasNext();) {
        w.write(DOMUtils.nodeToString((Node) it.next()) + "\n");
      }
      w.flush();
    }
    return data;
  }

  /** Tees what is read from the stream to the debug stream. */
  public static InputStream inputStream(InputStream in, final OutputStream os) throws IOException {
    return new FilterInputStream(in) {
      public int read() throws IOException {
        int b = super.read();
        if (b >= 0) os.write(b);
        return b;
      }

      // FilterInputStream.read(byte[]) routes through this method, so single-array reads are teed
      // as well. Bytes passed over by skip() are not teed.
      public int read(byte[] b, int off, int len) throws IOException {
        int n = super.read(b, off, len);
        if (n > 0) os.write(b, off, n);
        return n;
      }
    };
  }
}
