package iaik.xml.crypto.dsig;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.Debug;
import iaik.xml.crypto.utils.Utils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.XMLSignContext;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The class representing the Transforms node.
 */
public abstract class TransformsType extends DOMStructure {

  /**
   * All transforms of this Transforms node (Note that there might be also
   * applied transforms).
   */
  protected List transforms_;

  /**
   * The applied transforms.
   */
  protected List appliedTransforms_;

  /**
   * Constructor of class TransformsType.
   * 
   * @param node
   *          the DOM node representing Transforms
   */
  protected TransformsType(Node node) {
    super(node);
  }

  /**
   * Constructor of class TransformsType.
   * 
   * @param transforms
   *          the list of user specified transforms
   */
  protected TransformsType(List transforms) {
    // The two trailing flags passed here differ from the two-list constructor, so the copy rules
    // for a lone list are not the same as for the pair.
    transforms_ = Utils.copyList(transforms, TransformImpl.class, "transforms", false, false);
  }

  /**
   * Constructor of class TransformsType.
   * 
   * @param appliedTransforms
   *          the list of applied user specified transforms
   * @param transforms
   *          the list of user specified transforms
   */
  protected TransformsType(List appliedTransforms, List transforms) {
    // Applied transforms are copied first; both lists share the TransformImpl class as the
    // required element type.
    appliedTransforms_ = Utils.copyList(appliedTransforms, TransformImpl.class, "appliedTransforms", true, true);
    transforms_ = Utils.copyList(transforms, TransformImpl.class, "transforms", true, true);
  }
  
  /**
   * Get the transforms of this Transforms instance.
   * 
   * @return a List of {@linkplain Transform Transforms}
   */
  public List getTransforms() {
    // Applied transforms always come before the user transforms, matching the order used for child
    // structures; the result is a fresh read-only snapshot, so later changes to either list are
    // not reflected.
    List all = new ArrayList();
    // appliedTransforms_ is null when the node or single-list constructor was used.
    if (appliedTransforms_ != null) {
      all.addAll(appliedTransforms_);
    }
    // transforms_ is assumed non-null here; after unmarshalling it is filled through
    // putChildStructure.
    all.addAll(transforms_);
    return Collections.unmodifiableList(all);
  } 

  /*
   * (non-Javadoc)
   * 
   * @see iaik.xml.crypto.dom.DOMStructure#getLocalName()
   */
  public String getLocalName() {
    return "Transforms";
  }

  /*
   * (non-Javadoc)
   * 
   * @see iaik.xml.crypto.dom.DOMStructure#getChildStructures()
   */
  protected List getChildStructures() {
    // Children are appended after whatever the superclass contributes, applied transforms first,
    // so marshalled order equals getTransforms order.
    List l = super.getChildStructures();
    if (appliedTransforms_ != null) {
      l.addAll(appliedTransforms_);
    }
    l.addAll(transforms_);
    return l;
  }

  /*
   * (non-Javadoc)
   * 
   * @see iaik.xml.crypto.dom.DOMStructure#marshal(javax.xml.crypto.dom.
   * DOMCryptoContext, org.w3c.dom.Node, org.w3c.dom.Node)
   */
  public Node marshal(DOMCryptoContext c, Node parent, Node nextSibling) throws MarshalException {

    // The limit is only enforced when the context property is set; its value must be an Integer or
    // the cast throws ClassCastException.
    int maxNumOfTransforms = -1;
    Object maxNumOfTransformsObj = c.getProperty("iaik.xml.crypto.dsig.TransformsType.maxNumOfTransforms");
    if (maxNumOfTransformsObj != null) {
      maxNumOfTransforms = ((Integer) maxNumOfTransformsObj).intValue();
      // Both lists are counted and either may be null, e.g. 2 applied plus 3 user transforms gives
      // 5, rejected when the limit is 4.
      int numOfTransforms = (transforms_ == null ? 0 : transforms_.size())+(appliedTransforms_ == null ? 0 : appliedTransforms_.size());
      if (numOfTransforms > maxNumOfTransforms) {
        throw new MarshalException("Denial of Service suspected as the Number of Transforms \"" + numOfTransforms +
            "\" exceeded maximum number of transforms \"" + maxNumOfTransforms +"\"");
      }
    }

    return super.marshal(c, parent, nextSibling);
  }
  /*
   * (non-Javadoc)
   * 
   * @see iaik.xml.crypto.dom.DOMStructure#unmarshalStructures(org.w3c.dom.NodeList,
   *      javax.xml.crypto.dom.DOMCryptoContext)
   */
  protected void unmarshalStructures(NodeList children, DOMCryptoContext c) throws MarshalException {
    // The count check runs after the superclass has added every Transform child, so an oversized
    // element is still fully unmarshalled before being rejected.
    super.unmarshalStructures(children, c);

    int maxNumOfTransforms = -1;
    Object maxNumOfTransformsObj = c.getProperty("iaik.xml.crypto.dsig.TransformsType.maxNumOfTransforms");
    if (maxNumOfTransformsObj != null) {
      maxNumOfTransforms = ((Integer) maxNumOfTransformsObj).intValue();
      // Only transforms_ is counted because unmarshalled children are never placed in
      // appliedTransforms_.
      if (transforms_.size() > maxNumOfTransforms) {
        throw new MarshalException("Denial of Service suspected as the Number of Transforms \"" + transforms_.size() +
            "\" exceeded maximum number of transforms \"" + maxNumOfTransforms +"\"");
      }
    }
  }

  /**
   * Accepts a child of <code>Transforms</code>, i.e. a <code>Transform</code>
   * (unmarshaled structure).
   */
  protected void putChildStructure(DOMStructure child) throws MarshalException {
    // Children that are not TransformImpl are silently dropped.
    if (child instanceof TransformImpl) {
      transforms_.add(child);
    }
  }

  /**
   * Applies all <code>Transform</code>s of this instance to the given data
   * object.
   * 
   * @param data
   *          the data object input to the first <code>Transform</code>
   * @param c
   *          the {@link XMLCryptoContext XMLCryptoContext}
   * @return the result of the applied transforms on the data
   * @throws TransformException
   *           if any of the transforms cannot be applied
   */
  public Data applyTransforms(XMLCryptoContext c, Data data) throws TransformException {

    // check for debugging
    OutputStream os = Debug.getOutputStreamFrom(c);

    int transformNo = 0;
    ListIterator iterator = transforms_.listIterator();
    // The iterator is passed along so the wrapper can see which transforms remain; the initial
    // data is wrapped before the first transform and again after each one.
    Data result = NodeSetData2OctetStreamDataExpatiator.create(this, iterator, data, c);
    while (iterator.hasNext()) {
      TransformImpl transform = (TransformImpl) iterator.next();
      // all the debug stuff
      if (os != null) {
        // log the current transform
        try {
          OutputStreamWriter debugWriter = new OutputStreamWriter(os);
          // The counter only advances when debugging, so it is meaningful only in the debug log.
          transformNo++;
          debugWriter.write("==========================================================================\n");
          debugWriter.write("Transform " + transformNo + " (" + transform.getAlgorithm() + ")" + "\n");
          debugWriter.write(transform.toString() + "\n");
          debugWriter.flush();

        }
        catch (IOException iox) {
          Debug.topLevelLog("Failed to write to debug output stream. "+iox.getMessage());
        }
      }

      result = transform.transform(result, c);

      // all the debug stuff
      if (os != null) {
        try {
          // The debug helper may return a replacement Data that tees its content to the stream, so
          // the result must be reassigned.
          result = Debug.data(result, os);
        }
        catch (IOException iox) {
          Debug.topLevelLog("Failed to write to debug output stream. "+iox.getMessage());
        }
      }
      // Rewrapping after each step lets the next transform decide how node-set output is handed
      // over.
      result = NodeSetData2OctetStreamDataExpatiator.create(this, iterator, result, c);

    }

    if (os != null) {
      OutputStreamWriter debugWriter = new OutputStreamWriter(os);
      try {
        debugWriter.write("==========================================================================\n");
        debugWriter.flush();
      }
      catch (IOException iox) {
        Debug.topLevelLog("Failed to write to debug output stream. "+iox.getMessage());
      }
    }
    // end all the debug stuff


    if (c instanceof XMLSignContext && result instanceof NodeSetData2OctetStreamDataExpatiator) {      
      // Only when signing is a still-wrapped result forced into its final form; other contexts
      // receive the wrapper as is.
      result = ((NodeSetData2OctetStreamDataExpatiator) result).expatiateNodeSetData2OctetstreamData(c, true);
    }

    return result;

  }

}
