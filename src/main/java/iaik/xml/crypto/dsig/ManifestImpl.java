/*
 * Models ds:Manifest as a list of references. The list is either copied from the caller or filled
 * during unmarshalling through putChildStructure.
 */
package iaik.xml.crypto.dsig;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dom.XmldsigDOMStructure;
import iaik.xml.crypto.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.Manifest;
import javax.xml.crypto.dsig.Reference;

import org.w3c.dom.Node;

/**
 * The ds:Manifest element. Its references are digested on signing; validating them is up to
 * the application (Reference.validate).
 */
public class ManifestImpl extends XmldsigDOMStructure implements Manifest {

  protected List references_;

  public ManifestImpl(List references, String id) {
    // The references are copied and checked to be Reference instances.
    references_ = Utils.copyList(references, Reference.class, "references", false, false);
    id_ = id;
  }

  public ManifestImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    // The list must exist before unmarshal, which adds to it through putChildStructure.
    references_ = new ArrayList();
    unmarshal(context);
  }

  public String getLocalName() {
    return "Manifest";
  }

  public List getReferences() {
    return Collections.unmodifiableList(references_);
  }

  protected List getChildStructures() {
    // Returns a copy, so callers that change it leave references_ unchanged.
    return new ArrayList(references_);
  }

  protected void putChildStructure(DOMStructure child) {
    // Child structures that are not References are ignored.
    if (child instanceof Reference) {
      references_.add(child);
    }
  }
}
