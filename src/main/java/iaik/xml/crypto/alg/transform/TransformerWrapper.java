/*
 * Exposes a Xalan TransformerImpl through the JAXP Transformer API by forwarding each method to it
 * unchanged, holding no state of its own.
 */
package iaik.xml.crypto.alg.transform;

import java.util.Properties;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;

import org.apache.xalan.transformer.TransformerImpl;

/**
 * Wraps a Xalan transformer; every call is handed on to it.
 */
public class TransformerWrapper extends Transformer {

  /**
   * Fixed at construction; every setter writes into it, so parameters, output properties, resolver
   * and error listener set through the wrapper are read back from the same object.
   */
  private final TransformerImpl transformer;

  public TransformerWrapper(TransformerImpl transformer) {
    this.transformer = transformer;
  }

  /**
   * The transformation runs on the wrapped object with whatever parameters and properties were set
   * on it beforehand.
   */
  public void transform(Source source, Result result) throws TransformerException {
    transformer.transform(source, result);
  }

  public void setParameter(String name, Object value) {
    transformer.setParameter(name, value);
  }

  public Object getParameter(String name) {
    return transformer.getParameter(name);
  }

  public void clearParameters() {
    transformer.clearParameters();
  }

  public void setURIResolver(URIResolver resolver) {
    transformer.setURIResolver(resolver);
  }

  public URIResolver getURIResolver() {
    return transformer.getURIResolver();
  }

  public void setOutputProperties(Properties properties) {
    transformer.setOutputProperties(properties);
  }

  public Properties getOutputProperties() {
    return transformer.getOutputProperties();
  }

  public void setOutputProperty(String name, String value) {
    transformer.setOutputProperty(name, value);
  }

  public String getOutputProperty(String name) {
    return transformer.getOutputProperty(name);
  }

  public void setErrorListener(ErrorListener listener) {
    transformer.setErrorListener(listener);
  }

  public ErrorListener getErrorListener() {
    return transformer.getErrorListener();
  }

  /**
   * Returns the wrapped transformer to its state as created, as Transformer.reset defines; the
   * wrapper itself has nothing to reset.
   */
  public void reset() {
    transformer.reset();
  }
}
