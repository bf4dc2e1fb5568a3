/*
 * Applies an XSLT stylesheet to the data of a signature reference and returns the output as a new
 * octet stream that keeps the input's URI and MIME type. The stylesheet is set beforehand, either
 * as an XSLTTransformParameterSpec or as a one-element list holding an XSLTTransformParameterImpl,
 * and both paths leave stylesheetSpec filled. transform first turns node-set input into octets,
 * either through the expatiator or through a delegated inclusive C14N service. It then builds a
 * Transformer with secureTransformer and runs the stylesheet into an in-memory buffer.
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
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.TransformService;
import javax.xml.crypto.dsig.spec.XSLTTransformParameterSpec;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Node;

/**
 * XSLT transform service for use with the JDK's built-in XSLTC transformer.
 * <code>NodeSetData</code> input is canonicalized into an octet stream before
 * the stylesheet is applied.
 */
public class XSLTTransformServiceJDK extends TransformServiceImpl {

  /**
   * Transformers prior to this version may not be secure.
   * 
   * @see XSecProvider#useJDKsXercesXalan()
   */
  private static final String MIN_XSLTC_JAVA_VERSION = (new String(
      "1.5.0_12")).intern();

  /**
   * Stylesheet used by transform; its stylesheet must be a DOMStructure, because both
   * getAlgorithmParameters and transform cast it to one.
   */
  javax.xml.crypto.dsig.spec.XSLTTransformParameterSpec stylesheetSpec;

  /**
   * Set by the list variant of setParameterSpec, or built lazily by getAlgorithmParameters when
   * only the spec was given.
   */
  iaik.xml.crypto.dsig.spec.XSLTTransformParameterImpl stylesheetImpl;

  /**
   * @see javax.xml.crypto.dsig.TransformService#setParameterSpec(java.security.spec.AlgorithmParameterSpec)
   */
  protected void setParameterSpec(AlgorithmParameterSpec params)
      throws InvalidAlgorithmParameterException {
    // A null spec is refused because the transform cannot run without a stylesheet.
    if (params == null) {
      throw new InvalidAlgorithmParameterException("Transform "
          + getAlgorithm() + " requires parameters.");
    }

    // Any other spec type fails here with a ClassCastException.
    this.stylesheetSpec = (javax.xml.crypto.dsig.spec.XSLTTransformParameterSpec) params;
  }

  /**
   * @see javax.xml.crypto.dsig.TransformService#setParameterSpec(java.util.List)
   */
  protected void setParameterSpec(List list)
      throws InvalidAlgorithmParameterException {
    // Only a list of exactly one XSLTTransformParameterImpl passes. An empty list gets the
    // "requires parameters" message, while two elements or one of another type get the "not
    // supported" message.
    if ((!(list.size() == 1)) || !(list.get(0) instanceof XSLTTransformParameterImpl)) {
      if (list.size() == 0) {
        throw new InvalidAlgorithmParameterException("Transform "
            + getAlgorithm() + " requires parameters.");
      } else {
        throw new InvalidAlgorithmParameterException(
            "AlgorithmParameters not supported by CanonicalizationMethod "
                + getAlgorithm() + ".");
      }
    }

    this.stylesheetImpl = (XSLTTransformParameterImpl) list.get(0);
    // Wraps the impl's stylesheet node in a DOMStructure so transform reads it the same way as a
    // stylesheet set through the spec.
    this.stylesheetSpec = new javax.xml.crypto.dsig.spec.XSLTTransformParameterSpec(
        new DOMStructure(stylesheetImpl.getStylesheet()));
  }

  /**
   * @see javax.xml.crypto.dsig.TransformService#getAlgorithmParameters()
   */
  public List getAlgorithmParameters() {
    // Needs stylesheetSpec to be set already, since the impl is derived from its DOM node.
    if (stylesheetImpl == null) {
      stylesheetImpl = new XSLTTransformParameterImpl(
          ((DOMStructure) stylesheetSpec.getStylesheet()).getNode());
    }
    // A new list is built on each call, but it holds the one shared impl instance.
    List list = new ArrayList(1);
    list.add(stylesheetImpl);

    return list;
  }

  /**
   * @see javax.xml.crypto.dsig.TransformService#getParameterSpec()
   */
  public AlgorithmParameterSpec getParameterSpec() {
    return stylesheetSpec;
  }

  /**
   * Create specialized <code>Transformer</code> instance with secure processing
   * feature enabled if available.
   * 
   * @param uriResolver
   *          A <code>URIResolver</code> specialized on the XML Signature we are
   *          signing/validating.
   * @param stylesheet
   *          The stylesheet to use.
   * @param xmlCryptoContext
   *          The context of the current signing/validation operation.
   * @return A correctly configured Transformer ready to transform.
   * 
   * @throws TransformerConfigurationException
   *           if something fails during instantiation.
   * @throws TransformException
   *           if the transformer instance returned is not suitable for this
   *           implementation.
   */
  public static Transformer secureTransformer(URIResolverImpl uriResolver,
      Source stylesheet, XMLCryptoContext xmlCryptoContext)
      throws TransformerConfigurationException, TransformException {
    // A new factory is created on each call, so no transformer state carries over between
    // transforms.
    TransformerFactory tf = TransformerFactory.newInstance();

    // Even warnings are rethrown, so any problem while compiling the stylesheet aborts it.
    ErrorListener defaultErrListener = new ErrorListener() {
      public void warning(TransformerException exception)
          throws TransformerException {
        throw exception;
      }

      public void error(TransformerException exception)
          throws TransformerException {
        throw exception;
      }

      public void fatalError(TransformerException exception)
          throws TransformerException {
        throw exception;
      }
    };
    tf.setErrorListener(defaultErrListener);
    // if possible use XALAN's secure processing
    try {
      // setFeature(String, boolean) is called by reflection. Any Throwable, such as a missing
      // method or a refused feature, is caught and only reported on the debug writer.
      tf
          .getClass()
          .getMethod(
              "setFeature",
              new Class[] { String.class, Boolean.TYPE })
          .invoke(
              tf,
              new Object[] {
                  javax.xml.XMLConstants.FEATURE_SECURE_PROCESSING,
                  Boolean.TRUE });
    } catch (Throwable thr) {
      // The message is written only when the crypto context carries a debug writer.
      OutputStreamWriter osw = Debug
          .getOutputStreamWriterFrom(xmlCryptoContext);
      if (osw != null) {
        try {
          osw
              .write("\nEnabling feature \""
                  + javax.xml.XMLConstants.FEATURE_SECURE_PROCESSING
                  + "\" for XALAN not possible.\nUsing alternative security mechanism.");
          osw.flush();
        } catch (IOException ioe) {
          Debug.topLevelLog("Failed to write to debug output stream. "
              + ioe.getMessage());
        }
      }
    }
    // Set on the factory so imports and includes met while the stylesheet is compiled resolve
    // through the signature's dereferencer.
    tf.setURIResolver(uriResolver);
    Transformer tr = tf.newTransformer(stylesheet);

    // Rejects any transformer whose class name does not start with "com.sun", which keeps this
    // service bound to the JDK's own XSLTC.
    if (!tr.getClass().getName().startsWith("com.sun")) {
      throw new TransformException(
          XSLTTransformServiceJDK.class.getName()
              + " is for use with JDKs XSLTC only."
              + " Try registering XSLTTransformService with XSecProvider instead.");
    }
    String executingJavaVersion = XSecProvider.getSysProperty("java.version");
    // The check applies only when the JDK's Xerces/Xalan are in use, and it compares version
    // strings. For example, "1.5.0_11" sorts before "1.5.0_12" and is refused, while "1.6.0" sorts
    // after it and is accepted.
    if (XSecProvider.useJDKsXercesXalan()
        && executingJavaVersion.compareTo(MIN_XSLTC_JAVA_VERSION) < 0) {
      throw new TransformException("XSLTC's secure processing feature is not "
          + "working in versions supplied with jre before "
          + MIN_XSLTC_JAVA_VERSION
          + " . "
          + "Please Update your " + "Java Version from currently "
          + executingJavaVersion + "to at least "
          + MIN_XSLTC_JAVA_VERSION);
    }

    return tr;
  }

  /**
   * @see javax.xml.crypto.dsig.TransformService#transform(javax.xml.crypto.Data,
   *      javax.xml.crypto.XMLCryptoContext)
   */
  public Data transform(Data data, XMLCryptoContext xmlCryptoContext)
      throws TransformException {
    java.io.InputStream dataStream = null;

    // Passes false for legacyProcessing, so any hooked canonicalizer is placed before the current
    // structure rather than appended.
    if (data instanceof NodeSetData2OctetStreamDataExpatiator) {
      data = ((NodeSetData2OctetStreamDataExpatiator) data)
          .expatiateNodeSetData2OctetstreamData(xmlCryptoContext, false);
    } else if (data instanceof NodeSetData) {
      // Inclusive canonicalization without comments turns a plain node set into octets.
      final String canonicalizationAlgorithm = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315";
      TransformService transformService = null;
      Provider delegationProvider;
      try {
        // A provider chosen for delegation is preferred, and a NoSuchAlgorithmException from that
        // lookup is wrapped with it as the cause.
        delegationProvider = XSecProvider.getDelegationProvider(
            "TransformService." + canonicalizationAlgorithm, null);
      } catch (final NoSuchAlgorithmException e) {
        // The anonymous subclass carries the lookup failure through an overridden getCause.
        throw new TransformException() {
          public Throwable getCause() {
            return e;
          }
        };
      }
      if (delegationProvider != null) {
        try {
          transformService = TransformService.getInstance(
              canonicalizationAlgorithm, "DOM", delegationProvider);

        } catch (NoSuchAlgorithmException e) {
          // If the delegation provider lacks C14N, any installed provider is tried next.
          try {
            transformService = TransformService.getInstance(
                canonicalizationAlgorithm, "DOM");
          } catch (final NoSuchAlgorithmException e1) {
            throw new TransformException(
                "Delegation provider not registered, any more.") {
              public Throwable getCause() {
                return e1;
              }
            };

          }
        }
      } else {
        try {
          transformService = TransformService.getInstance(
              canonicalizationAlgorithm, "DOM");
        } catch (final NoSuchAlgorithmException e) {
          throw new TransformException(
              "Delegation provider not registered, any more.") {
            public Throwable getCause() {
              return e;
            }
          };

        }
      }
      // The cast relies on the C14N service returning OctetStreamData.
      data = (OctetStreamData) transformService.transform(data,
          xmlCryptoContext);
    }
    OctetStreamData osd;
    // OctetStreamData input reaches this point unchanged. Any other non-node-set Data fails with a
    // ClassCastException rather than a TransformException.
    if (data instanceof OctetStreamData) {
      osd = (OctetStreamData) data;
      dataStream = osd.getOctetStream();
    } else {
      throw new ClassCastException("The data type is not compatible with this "
          + getClass().getName() + ".");
    }

    Node stylesheetNode = ((DOMStructure) stylesheetSpec.getStylesheet())
        .getNode();

    // Uses the context's dereferencer when one is set, otherwise a default URIDereferencerImpl.
    URIDereferencer uriDereferencer = (xmlCryptoContext.getURIDereferencer() != null) ? xmlCryptoContext
        .getURIDereferencer()
        : new URIDereferencerImpl();
    // The resolver is tied to the stylesheet's owner document so references to that document
    // resolve against it.
    URIResolverImpl uriResolveImpl = new URIResolverImpl(uriDereferencer,
        xmlCryptoContext, stylesheetNode.getOwnerDocument());

    Source dss = stylesheetSource(stylesheetNode);

    // The whole result is buffered in memory before it is returned.
    ByteArrayOutputStream ous = new ByteArrayOutputStream();

    try {
      Transformer tr = secureTransformer(uriResolveImpl, dss, xmlCryptoContext);
      // Replaces the transformer's listener so warnings raised while the stylesheet runs also
      // abort it.
      tr.setErrorListener(new javax.xml.transform.ErrorListener() {

        public void error(TransformerException exception)
            throws TransformerException {
          throw exception;
        }

        public void fatalError(TransformerException exception)
            throws TransformerException {
          throw exception;
        }

        public void warning(TransformerException exception)
            throws TransformerException {
          throw exception;
        }

      });

      // Set again on the transformer so document() calls made at run time use the same resolver.
      tr.setURIResolver(uriResolveImpl);
      try {
        // An optional context property whose toString is passed on as the Xalan line-separator
        // output property. A failure while setting it is wrapped in a TransformException.
        Object lineSeparator = xmlCryptoContext
            .getProperty("iaik.xml.crypto.alg.transform.XSLTTransformService#line-separator");
        if (lineSeparator != null) {
          // pass a configured line separator on to the Xalan output
          tr.setOutputProperty("{http://xml.apache.org/xalan}line-separator",
              lineSeparator.toString());
        }
      } catch (Exception e) {
        throw new TransformException(e);
      }

      // The input octets are parsed as XML, and the stylesheet's output goes into the buffer.
      tr.transform(new StreamSource(dataStream), new StreamResult(ous));
    } catch (TransformerConfigurationException tce) {
      throw new TransformException(tce);
    } catch (TransformerException te) {
      // An "end of file" message gets a hint that the input may have been empty, for example when
      // canonicalization yielded no bytes.
      if (te.getMessage().indexOf("end of file") != -1) {
        throw new TransformException(te.getMessage()
            + " Might be caused by empty input to the XSLT transform.", te);
      } else {
        throw new TransformException(te);
      }
    }

    // The output stream takes over the input's URI and MIME type.
    return new OctetStreamData(new ByteArrayInputStream(ous
        .toByteArray()), osd.getURI(), osd.getMimeType());
  }

}
