package iaik.xml.crypto.dsig;

import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.Debug;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.XMLSignContext;
import javax.xml.crypto.dsig.XMLValidateContext;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Polymorphic data replacing <code>NodeSetData</code> while an XML Signature
 * is created.
 * 
 * This class expatiates, at some position within the list of Transform(s),
 * the final Transform which will transform the internally held
 * <code>NodeSetData</code> into an <code>OctetStreamData</code> instance and
 * return this new instance to the subsequently applied transform.
 * 
 * The expatiated Transform is inserted into the Transform sequence and
 * marshalled; the namespace declarations distributed by this step are
 * collected in the creation context.
 */
public class NodeSetData2OctetStreamDataExpatiator implements NodeSetData {
  /**
   * The wrapped node set; iterator() delegates to it.
   */
  private NodeSetData nodeSetData;

  /**
   * Cursor into the Transform list, just past the current Transform; the expatiated Transform is
   * inserted through it.
   */
  private ListIterator structureIterator;

  private DOMStructure parentStructure;

  private XMLCryptoContext creationContext;

  private NodeSetData2OctetStreamDataExpatiator(DOMStructure parentStructure_,
      NodeSetData nodeSetData_, ListIterator structureIterator_,
      XMLCryptoContext creationContext_) {
    nodeSetData = nodeSetData_;
    structureIterator = structureIterator_;
    parentStructure = parentStructure_;
    creationContext = creationContext_;
  }

  /**
   * @see javax.xml.crypto.NodeSetData#iterator()
   */
  public Iterator iterator() {
    return nodeSetData.iterator();
  }

  /**
   * Expatiate the final Transform which will convert the stream
   * of Nodes into some stream of octets.
   *
   * @param xmlCryptoContext the context used for creating the XML Signature.
   *        It must be the same <code>xmlCryptoContext</code>
   *        used for creating this NodeSetData2OctetstreamDataExpatiator.
   * @param legacyProcessing <code>true</code> if the expatiated Transform is
   *        to be appended without positioning it before the current structure.
   * @return The OctetstreamData constructed by the last step, the canonicalizer's
   *         expatiation step performs.
   */
  public OctetStreamData expatiateNodeSetData2OctetstreamData(
      XMLCryptoContext xmlCryptoContext,
      boolean legacyProcessing) throws TransformException {
    // Identity check: the cursor and the namespace collection belong to the creating context, so
    // any other context is refused.
    if (xmlCryptoContext != creationContext) {
      throw new TransformException("Internal Error");
    }

    TransformImpl canonicalizer;

    // Without the hook property, or when validating, plain inclusive C14N is used and nothing is
    // inserted into the signature. Otherwise the hook algorithm becomes a real Transform element.
    String hookTransform = (String) xmlCryptoContext
        .getProperty("iaik.xml.crypto#NodeSetData2OctetStreamData");
    try {
      if ((hookTransform == null)
          || (xmlCryptoContext instanceof XMLValidateContext)) {
        canonicalizer = new TransformImpl(
            "http://www.w3.org/TR/2001/REC-xml-c14n-20010315",
            (C14NMethodParameterSpec) null);
      } else {
        canonicalizer = new ExpatiatingTransform
            (hookTransform, (C14NMethodParameterSpec) null, parentStructure);

        Node predecessor = null;
        if(!legacyProcessing){
          // Step back one place so the new Transform lands before the current one, then forward
          // again to get the node it must precede. Example: with list [A, B] and the cursor after
          // B, previous() moves before B, add(C) gives [A, C, B], and next() returns B.
          structureIterator.previous();
          structureIterator.add(canonicalizer);
          predecessor = ((DOMStructure) structureIterator.next()).getNode();
        } else {
          // Legacy mode inserts at the cursor with no predecessor, so marshal places it without a
          // reference node.
          structureIterator.add(canonicalizer);
        }
        // distribute NamespaceDeclarations according to the pre xml signature
        // context used by the canonicalizer
        Element canonicalizerElement =
          (Element)canonicalizer.marshal((DOMCryptoContext)xmlCryptoContext, parentStructure.getNode(), predecessor);
        ((List)xmlCryptoContext.get(xmlCryptoContext)).addAll(
          DOMUtils.distributeNSDeclarations(canonicalizerElement));
      }

    } catch (GeneralSecurityException e) {
      throw new TransformException("Error expatiating canonicalization step "+hookTransform, e);
    } catch (MarshalException e) {
      throw new TransformException("Error expatiating canonicalization step "+hookTransform, e);
    }
    OutputStream debugOutput = Debug.getOutputStreamFrom(xmlCryptoContext);
    if(debugOutput != null){
      OutputStreamWriter osw = new OutputStreamWriter(debugOutput);
      try {
        osw.write("==========================================================================\n");
        osw.write("Expatiated Transform ("+canonicalizer.getAlgorithm()+")"+"\n");
        osw.write(canonicalizer.toString() + "\n");
        osw.flush();
      } catch (IOException e) {
        Debug.topLevelLog("Failed to write to debug output stream. " + e.getMessage());
      }
    }

    // The actual node-set-to-octets step, using whichever canonicalizer was chosen above.
    OctetStreamData ret = (OctetStreamData) canonicalizer.transform
        (nodeSetData,xmlCryptoContext);

    if (debugOutput != null) {
      try {
        ret = (OctetStreamData) Debug.data(ret,debugOutput);
      } catch (IOException e) {
        Debug.topLevelLog("Failed to write to debug output stream. " + e.getMessage());
      }
    }
    return ret;
  }

  /**
   * Sets its parent structure at construction, so marshalling attaches it under the signature's
   * parent element.
   */
  private static class ExpatiatingTransform extends TransformImpl {
    public ExpatiatingTransform(String algorithmIdentifier,
        TransformParameterSpec transformSpec, DOMStructure parentStructure)
        throws NoSuchAlgorithmException, InvalidAlgorithmParameterException,
        MarshalException {
      super(algorithmIdentifier, transformSpec);
      setParentStructure((iaik.xml.crypto.dom.DOMStructure) parentStructure);
    }
  }

  /**
   * Wraps node set data into an expatiator if an XML Signature is created.
   *
   * @return the wrapped data, or <code>data</code> itself otherwise
   */
  static Data create(DOMStructure parentStructure_,
      ListIterator structureIterator_,
      Data data, XMLCryptoContext xmlCryptoContext) {
    // Only signing contexts wrap node sets; validation and non-node-set data pass through
    // unchanged.
    if(xmlCryptoContext instanceof XMLSignContext){
      if(data instanceof NodeSetData){
        // expatiate an actual Transform
        data = new NodeSetData2OctetStreamDataExpatiator
          (parentStructure_, (NodeSetData)data, structureIterator_, xmlCryptoContext);
      }
    }
    return data;
  }

}
