package iaik.xml.crypto.dsig;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.alg.transform.TransformServiceImpl;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.URI;
import iaik.xml.crypto.utils.URIException;

import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Iterator;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.TransformService;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class implements the <code>Transform</code> interface.
 */
public class TransformImpl extends DOMStructure implements Transform { 

  /**
   * Creates an empty <code>TransformImpl</code> instance
   */
  protected TransformImpl() {
    super();
  }

  /**
   * Creates a new <code>TransformImpl</code> instance.
   *
   * @param node an XML <code>Element</code> representing the
   *        <code>Transform</code> to create
   */
  protected TransformImpl(Node node) {
    super(node);
  }

  /**
   * Creates a new <code>TransformImpl</code> instance
   *
   * @param algorithm the URI identifying the
   *        <code>Transform</code> algorithm
   * @param parameters the algorithm-specific params (may be
   *        <code>null</code>)
   * @throws InvalidAlgorithmParameterException if the specified
   *        parameters are <b>not</b> appropriate for this
   *        <code>Transform</code> algorithm
   * @throws NoSuchAlgorithmException if the specified algorithm identifier
   *         is not available by the
   *         (Installed Providers)
   */
  public TransformImpl(String algorithm, TransformParameterSpec parameters) 
      throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
    // The spec goes to the service at once. params_ stays null, so marshal later asks the service
    // to write its own parameters.
    super();
    if(algorithm == null)
      throw new NullPointerException("Argument 'algorithm' must not be null.");
    try {
      algorithm_ = new URI(algorithm);
    } catch (URIException e) {
      throw new NoSuchAlgorithmException("Algorithm URI '"+algorithm+"' is not RFC 2396 compliant.");
    }
    setTransformService();
    service_.init(parameters);
  }

  /**
   * Creates a new <code>TransformImpl</code>.
   *
   * @param algorithm the URI identifying the
   *        <code>Transform</code> algorithm
   * @param params the algorithm-specific params (may be
   *        <code>null</code>)
   * @throws InvalidAlgorithmParameterException if the specified
   *        parameters are <b>not</b> appropriate for this
   *        <code>Transform</code> algorithm
   * @throws NoSuchAlgorithmException if the specified algorithm identifier
   *         is not available by the
   *         (Installed Providers)
   */
  public TransformImpl(String algorithm, javax.xml.crypto.dom.DOMStructure params) 
      throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
    super();
    if(algorithm == null)
      throw new NullPointerException("Argument 'algorithm' must not be null.");
    try {
      algorithm_ = new URI(algorithm);
    } catch (URIException e) {
      throw new NoSuchAlgorithmException("Algorithm URI '"+algorithm+"' is not RFC 2396 compliant.");
    }
    setTransformService();

    // DOM parameters are kept as given; the service reads them only in marshal, through init(this,
    // context).
    params_ = params;
  }

  public TransformImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    if(context == null)
      throw new NullPointerException("Argument 'context' must not be null");
    // unmarshal must run first, because setTransformService needs algorithm_ from the Algorithm
    // attribute.
    unmarshal(context);
    if (algorithm_ == null) {
      throw new MarshalException(getLocalName() + " lacks its Algorithm attribute.");
    }

    try {
      setTransformService();
      // The service reads its parameters from this element's children.
      service_.init(this, context);
    } catch (NoSuchAlgorithmException e) {
      throw new MarshalException(e);
    } catch (InvalidAlgorithmParameterException e) {
      throw new MarshalException(e);
    }
  }
  /* (non-Javadoc)
   * @see javax.xml.crypto.XMLStructure#getLocalName()
   */
  public String getLocalName() {
    return "Transform";
  }

  /* (non-Javadoc)
   * @see javax.xml.crypto.XMLStructure#getNamespace()
   */
  public String getNamespace() {
    return "http://www.w3.org/2000/09/xmldsig#";
  }

  /* (non-Javadoc)
   * @see javax.xml.crypto.dsig.Transform#getParameterSpec()
   */
  public AlgorithmParameterSpec getParameterSpec() {
    return service_.getParameterSpec();
  }

  /* (non-Javadoc)
   * @see javax.xml.crypto.dsig.Transform#transform(javax.xml.crypto.Data, javax.xml.crypto.XMLCryptoContext)
   */
  public Data transform(Data data, XMLCryptoContext context) throws TransformException {
    return service_.transform(data, context);
  }

  /* (non-Javadoc)
   * @see javax.xml.crypto.dsig.Transform#transform(javax.xml.crypto.Data,
   *      javax.xml.crypto.XMLCryptoContext, java.io.OutputStream)
   */
  public Data transform(Data data, XMLCryptoContext context, OutputStream os)
      throws TransformException {
    return service_.transform(data, context, os);
  }

  /* (non-Javadoc)
   * @see javax.xml.crypto.dsig.Transform#getAlgorithm()
   */
  public String getAlgorithm() {
    return algorithm_.toString();
  }

  /**
   * Returns the <code>TransformService</code>
   * used by this <code>Transform</code>.
   *
   *
   * @return this <code>TransformService</code>
   */
  public TransformService getTransformService(){
    return service_;
  }

  protected void marshalAttributes(DOMCryptoContext xmlCryptoContext, Element element) throws MarshalException {
    super.marshalAttributes(xmlCryptoContext, element);
    Document document = DOMUtils.getOwnerDocument(element);
    // marshal attributes
    Attr algorithmAttribute = document.createAttributeNS(
        "", "Algorithm");
    algorithmAttribute.setValue( algorithm_.toString() );

    element.setAttributeNodeNS(algorithmAttribute);
  }

  protected void unmarshalAttributes(NamedNodeMap attributes, DOMCryptoContext context) throws MarshalException {
    super.unmarshalAttributes(attributes, context);

    // unmarshal attributes
    Attr algorithmAttribute =
      (Attr) attributes.getNamedItemNS(
          null, "Algorithm");
    // A missing Algorithm attribute leaves algorithm_ unchanged.
    if(algorithmAttribute != null)	{
      String algorithmUri = algorithmAttribute.getValue();
      try {
        algorithm_ = new URI(algorithmUri);
      } catch (URIException e) {
        throw new MarshalException("The algorithm URI '"+
            algorithmUri+"' is not RFC 2396 compliant.");
      }
    }
  }

  /**
   * Child content is left to the TransformService, which reads it in init(this, context).
   */
  protected void unmarshalStructures(NodeList nodes, DOMCryptoContext context) throws MarshalException {
  }

  protected void clearMarshalling() {
    // this should clearMarshalling all <code>DOMStructure</code> instances
    // that might have been unmarshalled from alg parameters.
    // services of other providers have no parameter structures
    for (Iterator itParams = (service_ instanceof TransformServiceImpl ? ((TransformServiceImpl) service_).getAlgorithmParameters() : new java.util.ArrayList()).iterator(); itParams.hasNext();) {
      clearMarshalling((DOMStructure) itParams.next());
    }
    super.clearMarshalling();
  }


  /* (non-Javadoc)
   * @see javax.xml.crypto.dom.DOMStructure#marshal(javax.xml.crypto.dom.DOMCryptoContext)
   */
  public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
    super.marshal(context, parent, nextSibling);
    // With no DOM parameters given, the service writes its own parameter children.
    if (params_ == null) {
      service_.marshalParams(this, context);
    } else {
      Node paramsElement = params_.getNode();
      Document document = DOMUtils.getOwnerDocument(parent);
      // import subtree in the target document.
      Node nextParam;
      do {
        nextParam = paramsElement.getNextSibling();
        if (paramsElement.getOwnerDocument() == document) {
          getNode().appendChild(paramsElement);
        } else {
          getNode().appendChild(document.importNode(paramsElement, true));
        }
      } while ((paramsElement = nextParam) != null);
      try {
        // The service rereads its parameters from the newly built element.
        service_.init(this, context);
      } catch (InvalidAlgorithmParameterException e) {
        throw new MarshalException(e);
      }
    }
    return getNode();
  }

  protected URI algorithm_;
  protected javax.xml.crypto.dom.DOMStructure params_;
  protected TransformService service_;


  /**
   * Requires service_ to be set; it fails with NullPointerException otherwise.
   */
  public String toString(){
    StringBuffer sb =
      new StringBuffer("TransformService: "+service_.getAlgorithm()+"\n")
      .append("MechanismType: "+service_.getMechanismType()+" Provider: "+service_.getProvider().getName()+"")
      .append("\n"+service_.getClass().getName());
    return sb.toString();
  }

  protected void setTransformService()
      throws NoSuchAlgorithmException {
    String algorithm = algorithm_.toString();
    // A provider registered for delegation is preferred; otherwise any installed provider is used.
    Provider delegationProvider = XSecProvider.getDelegationProvider(
        "TransformService." + algorithm, null);
    if (delegationProvider != null) {
      try {
        service_ = TransformService.getInstance(
            algorithm_.toString(), "DOM", delegationProvider);
      } catch(NoSuchMethodError nsme) {
        try {
          service_ = TransformService.getInstance(
              algorithm_.toString(), "DOM", delegationProvider.getName());
        } catch (final NoSuchProviderException e) {
          // The cause is exposed through getCause.
          throw new NoSuchAlgorithmException() {

            public Throwable getCause() {
              return e;
            }};
        }
      }

    } else {
      service_ = TransformService.getInstance(
          algorithm_.toString(), "DOM");
    }
  }



}
