/*
 * Runs an XSLT stylesheet over octet-stream input and returns the output as a new octet stream.
 * The stylesheet is kept in two linked forms: parameterSpec, a spec wrapping a DOM node, and
 * algorithmParameters, a parameter object. One setParameterSpec overload must run before transform
 * or getAlgorithmParameters, because both dereference parameterSpec. transform first turns
 * node-set input into bytes, either by the data's own conversion or by inclusive canonicalization.
 * It then builds a transformer through secureTransformer, with a URIResolver derived from the
 * context's dereferencer, and buffers the whole output in memory.
 */
package iaik.xml.crypto.alg.transform;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.dsig.NodeSetData2OctetStreamDataExpatiator;
import iaik.xml.crypto.dsig.spec.XSLTTransformParameterImpl;
import iaik.xml.crypto.utils.Debug;
import iaik.xml.crypto.utils.URIDereferencerImpl;
import iaik.xml.filter.impl.dsig.URIResolverImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.TransformService;
import javax.xml.crypto.dsig.spec.XSLTTransformParameterSpec;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.xalan.transformer.TransformerImpl;
import org.w3c.dom.Node;

/**
 * The XSLT Transform.
 */
public class XSLTTransformService extends TransformServiceImpl
{

  /**
   * Rejects null. Any spec that is not an XSLTTransformParameterSpec fails the cast with
   * ClassCastException. algorithmParameters is not set here; getAlgorithmParameters builds it
   * later if it is still null.
   */
  @Override
  protected void setParameterSpec (final AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException
  {
    if (params == null) {
      throw new InvalidAlgorithmParameterException("Transform "+getAlgorithm()+" requires parameters.");
    }
    parameterSpec = (XSLTTransformParameterSpec)params;
  }

  /**
   * Accepts only a list holding exactly one XSLTTransformParameterImpl and sets both fields from
   * it. An empty list gets the "requires parameters" error, and any other size or element type
   * gets "not supported".
   */
  @Override
  protected void setParameterSpec (final List params) throws InvalidAlgorithmParameterException 
  {
    if ((params.size() == 1) && (params.get(0) instanceof XSLTTransformParameterImpl)) {
        this.algorithmParameters = (XSLTTransformParameterImpl)params.get(0);
        this.parameterSpec = new XSLTTransformParameterSpec(new DOMStructure(this.algorithmParameters.getStylesheet()));
        return;
      } else if (params.size() == 0) {
    throw new InvalidAlgorithmParameterException("Transform "+getAlgorithm()+" requires parameters.");
    }
    // anything else
    throw new InvalidAlgorithmParameterException("AlgorithmParameters not supported by " +
        "CanonicalizationMethod " + getAlgorithm() + ".");
  }
  
  @Override
  public List getAlgorithmParameters ()
  {
    // Lazily builds the parameter object from the spec's stylesheet node. The cast assumes the
    // stylesheet is a DOMStructure.
    if (this.algorithmParameters == null) this.algorithmParameters = new XSLTTransformParameterImpl(
        ((DOMStructure)this.parameterSpec.getStylesheet()).getNode());
    // A new single-element list is returned on each call, but every list holds the same cached
    // parameter object.
    List list = new ArrayList(1);
    list.add(this.algorithmParameters);
    return list;
  }
  
  /**
   * Set by either setParameterSpec overload; a null value makes transform and
   * getAlgorithmParameters throw.
   */
  XSLTTransformParameterSpec parameterSpec;

  /**
   * Null until the list overload or getAlgorithmParameters assigns it.
   */
  XSLTTransformParameterImpl algorithmParameters;
  
  @Override
  public AlgorithmParameterSpec getParameterSpec ()
  {
    return this.parameterSpec;
  }
  
  /**
   * Minimum Java version whose bundled XSLTC transformer is accepted when the JDK's
   * Xerces/Xalan are used.
   */
  private final static String minJavaVersion = "1.5.0_12".intern();

  /**
   * Creates a transformer for the given stylesheet with secure processing enabled
   * where possible.
   */
  static public Transformer secureTransformer (URIResolver resolver, Source src,
      XMLCryptoContext crypto) throws TransformerConfigurationException, TransformException
  {
    TransformerFactory f = TransformerFactory.newInstance();
    // Rethrows warnings as well as errors, so any diagnostic during stylesheet compilation aborts
    // newTransformer.
    f.setErrorListener(new ErrorListener()
    {
      public void warning (TransformerException exception) throws TransformerException
      {
        throw exception;
      }

      public void error (TransformerException exception) throws TransformerException
      {
        throw exception;
      }

      public void fatalError (TransformerException exception) throws TransformerException
      {
        throw exception;
      }
    });
    // Records whether the secure-processing feature was accepted; the XSLTC branch below refuses
    // to continue without it.
    boolean secureProcessing = false;
    try {
      // enable secure processing via reflection; a failure is reported to the debug output
      Method setFeature = f.getClass().
          getMethod("setFeature",
              String.class,
              boolean.class);
      // setFeature is called by reflection, and any Throwable on the way is caught, whether the
      // method is missing or the factory rejects the feature. The failure is then only reported to
      // the context's debug writer, if one exists.
      setFeature.invoke(f, "http://javax.xml.XMLConstants/feature/secure-processing", Boolean.TRUE);
      secureProcessing = true;

    } catch (Throwable t) {
      OutputStreamWriter out = Debug.getOutputStreamWriterFrom(crypto);
      if (out != null) {
        try {
          out.write("\nEnabling feature \"http://javax.xml.XMLConstants/feature/secure-processing\" for XALAN not possible.\nUsing alternative security mechanism.");
          out.flush();
        } catch (IOException e) {
          Debug.topLevelLog("Failed to write to debug output stream. " + e.getMessage());
        }
      }
    }
    // The resolver is set before newTransformer so that references made while compiling the
    // stylesheet go through it.
    f.setURIResolver(resolver);
    Transformer trans = f.newTransformer(src);
    // A class name starting with "com.sun" marks the JDK's bundled XSLTC. With the JDK parsers in
    // use, java.version is compared with minJavaVersion as plain strings: "1.5.0_11" is rejected,
    // while "1.6.0" passes.
    if (trans.getClass().getName().startsWith("com.sun")) {
      //we got JDK xsl transformerfactoryimpl XSLTC
      if (!secureProcessing) {
        throw new TransformException("XSLTC's secure processing feature could not be enabled.");
      }
      String version = XSecProvider.getSysProperty("java.version");
      if (XSecProvider.useJDKsXercesXalan() && (version.compareTo(minJavaVersion) < 0)) {
        throw new TransformException("XSLTC's secure processing feature is not working in versions supplied with jre before "+minJavaVersion+" . "+
            "Please Update your Java Version from currently "+version+"to at least "+minJavaVersion);
      }
    } else {//xalan: wrap the transformer
      // Any transformer not under com.sun is cast to Xalan's TransformerImpl and wrapped, so a
      // different implementation would fail here with ClassCastException.
      trans = new TransformerWrapper((TransformerImpl)trans);
    }
    return trans;
  }

  /**
   * @see javax.xml.crypto.dsig.TransformService#transform(javax.xml.crypto.Data,
   *      javax.xml.crypto.XMLCryptoContext)
   */
  public Data transform (Data data, XMLCryptoContext crypto) throws TransformException
  {


    // (Implements) XSLT algorithms take an octet stream as input. If the actual input is in the
    // form of a node-set, it is converted to an octet sequence.
    // Thus, if necessary, convert to a stream.
    if (data instanceof NodeSetData2OctetStreamDataExpatiator) {
      // The data converts itself to an octet stream, with comments excluded.
      data = ((NodeSetData2OctetStreamDataExpatiator)data).expatiateNodeSetData2OctetstreamData(
          crypto, false /* no comments*/
      );
    } else if (data instanceof NodeSetData) {
      // Convert data into an octetstream by inclusive canonicalization.
      Provider prov =null;
      TransformService ts = null;      
          // use an existing provider, if specified
          try {
          // Looks for a delegation provider for inclusive canonicalization. A lookup failure
          // becomes a TransformException whose getCause returns the original exception.
          prov = XSecProvider.getDelegationProvider
          ("TransformService." + CanonicalizationMethod.INCLUSIVE, null);
        } catch (NoSuchAlgorithmException ex) {
            throw new TransformException(){
              @Override
              public Throwable getCause() {
                return ex;
              }
            };
        }
          if (prov == null) {
            // With no delegation provider, this service's own provider is tried next.
            prov = getProvider();
          }
          // canonicalize, if possible
          if (prov != null) {
            try {
              ts = TransformService.getInstance
                  (CanonicalizationMethod.INCLUSIVE, "DOM", prov);
          } catch (NoSuchAlgorithmException ex) {
              try {
                  // If the chosen provider lacks inclusive canonicalization, any registered
                  // provider is tried before giving up.
                  ts = TransformService.getInstance
                  (CanonicalizationMethod.INCLUSIVE, "DOM");
              } catch (NoSuchAlgorithmException ex1) {
                   throw new TransformException("Delegation provider not registered, any more.",ex1);
              }
          }
        }
          else {
            try {
                  // With no provider at all, the lookup searches every registered provider.
                  ts = TransformService.getInstance
                  (CanonicalizationMethod.INCLUSIVE, "DOM");
                } catch (NoSuchAlgorithmException ex) {
                     throw new TransformException("Delegation provider not registered, any more.",ex);
            }            
          }
      
      //canonicalize the node-set into an octet stream
      data = (OctetStreamData)ts.transform(data,crypto);
    }

    // Input that is still not an octet stream at this point reaches the ClassCastException at the
    // end.
    if (data instanceof OctetStreamData) {
      // actual input is a byte stream
      OctetStreamData octetStreamData = ((OctetStreamData)data);
      InputStream inputStream = octetStreamData.getOctetStream();
      Node stylesheetNode = ((DOMStructure)parameterSpec.getStylesheet()).getNode();

      // use the context's URIDereferencer (or the default one) as URIResolver, wrapping it if needed
      URIDereferencer uriDereferencer = crypto.getURIDereferencer() != null
                  ? crypto.getURIDereferencer()
                  : new URIDereferencerImpl(); // never null

      // A dereferencer that already implements URIResolver is used directly. Otherwise it is
      // adapted, together with the context and the stylesheet's owner document.
      URIResolver resolverImpl = (uriDereferencer instanceof URIResolver)
                      ? (URIResolver)uriDereferencer
                      : new URIResolverImpl(
                          uriDereferencer,
                          crypto,
                          stylesheetNode.getOwnerDocument()
                      );
      Source source = stylesheetSource(stylesheetNode);
      // The whole transform output is buffered in memory before it is returned.
      ByteArrayOutputStream transformedData = new ByteArrayOutputStream();
      try {
        Transformer transformer = XSLTTransformService.secureTransformer(resolverImpl, source, crypto);
        // The factory's listener does not carry over to the transformer, so this one makes
        // warnings raised during the transform fatal too.
        transformer.setErrorListener(new ErrorListener() {
          public void warning (TransformerException exception) throws TransformerException {
            throw exception;
          }

          public void error (TransformerException exception) throws TransformerException {
            throw exception;
          }

          public void fatalError (TransformerException exception) throws TransformerException {
            throw exception;
          }
        });
        // Set again on the transformer so that references resolved while the transform runs use
        // the same resolver.
        transformer.setURIResolver(resolverImpl);
        /* Allows to set the line separator of the output via a context property. */
        try {
        // An optional context property supplies Xalan's output line separator, taken from the
        // value's toString. An IllegalArgumentException from the property handling becomes a
        // TransformException.
        Object objPropLineSep = crypto.getProperty(
          "iaik.xml.crypto.alg.transform.XSLTTransformService#line-separator");
            if (objPropLineSep != null) {
                transformer.setOutputProperty("{http://xml.apache.org/xalan}line-separator",
                  objPropLineSep.toString());
            }
        } catch (IllegalArgumentException e) {
            throw new TransformException(e);
        }
        // Reads the input stream to its end, so the input data cannot be read a second time
        // afterwards.
        transformer.transform(new StreamSource(inputStream), new StreamResult(transformedData));

      } catch (TransformerConfigurationException transformerConfigurationException) {
        throw new TransformException(transformerConfigurationException);
      } catch (TransformerException transformerException) {
        // A message mentioning "end of file" gets an added hint that the input may have been
        // empty.
        if (transformerException.getMessage().indexOf("end of file") != -1) {
          throw new TransformException(transformerException.getMessage() + " Might be caused by empty input to the XSLT transform.",transformerException);
        } else {
          throw new TransformException(transformerException);
        }
      }
      // The result keeps the input's URI and MIME type, with the transformed bytes as its content.
      return new OctetStreamData(new ByteArrayInputStream(transformedData.toByteArray()),
          octetStreamData.getURI(), octetStreamData.getMimeType());
    } else {
      // type of input data could not be handled
      throw new ClassCastException("The data type is not compatible with this " +
          getClass().getName() + ".");
    }
  }

}
