/*
 * Collects the octets an archive time-stamp's message imprint is computed over, by concatenating
 * four groups of signature data in a fixed order. The element lives in the 1.4.1 namespace; the
 * constructors and token handling come from XAdESTimeStampImpl. The signature must be a DOM-backed
 * XAdESSignature whose QualifyingProperties have a node, since the method casts both to
 * DOMStructure and reads their nodes. Where this time-stamp sits among the unsigned signature
 * properties decides which of them are covered.
 */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.xades.ArchiveTimeStamp;
import iaik.xml.crypto.xades.QualifyingProperties;
import iaik.xml.crypto.xades.XAdESSignature;

import java.io.ByteArrayOutputStream;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;

import org.w3c.dom.Node;

/**
 * The xadesv141:ArchiveTimeStamp element: a time-stamp over the signature and the validation
 * data before it (EN 319 132-1, 5.5.2.2).
 */
public class ArchiveTimeStampImpl extends XAdESTimeStampImpl implements ArchiveTimeStamp {

  public ArchiveTimeStampImpl(CanonicalizationMethod canonicalizationMethod, String id) {
    super(canonicalizationMethod, id);
  }

  public ArchiveTimeStampImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(context, node);
  }

  public String getLocalName() {
    return "ArchiveTimeStamp";
  }

  public String getNamespace() {
    return XADESV141_NS;
  }

  /**
   * The data of the references as processed for their digests; the canonicalized ds:SignedInfo,
   * ds:SignatureValue and ds:KeyInfo; the unsigned signature properties before this one (all, if
   * it is not marshalled yet); the ds:Objects but the one with the QualifyingProperties.
   */
  public byte[] getTimeStampedData(XMLSignature signature, XMLCryptoContext context)
      throws XMLSignatureException {
    // The groups go into one buffer with nothing between them, so their order below is part of the
    // result.
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      // The context's dereferencer is used when it has one; the provider's default serves only
      // otherwise.
      URIDereferencer dereferencer = context.getURIDereferencer() != null ? context.getURIDereferencer()
        : XSecProvider.getInstance().getURIDereferencer();
      for (Iterator it = signature.getSignedInfo().getReferences().iterator(); it.hasNext();) {
        Reference reference = (Reference) it.next();
        Data data = dereferencer.dereference(reference, context);
        // Each reference's transforms run in their listed order, as for its digest, but no digest
        // is taken, so the bytes are the digest input.
        for (Iterator t = reference.getTransforms().iterator(); t.hasNext();) {
          data = ((Transform) t.next()).transform(data, context);
        }
        // Node-set results go through this time-stamp's canonicalize; octet streams are read as
        // they are.
        out.write(data instanceof NodeSetData ? canonicalize(data, context)
          : ((OctetStreamData) data).getOctetStream().readAllBytes());
      }
      Node sig = ((DOMStructure) signature).getNode();
      // Every element child of ds:Signature whose local name is not "Object", such as SignedInfo,
      // SignatureValue and KeyInfo, is canonicalized in document order; the check looks at the
      // local name only.
      for (Node n = sig.getFirstChild(); n != null; n = n.getNextSibling()) {
        if (n.getNodeType() == Node.ELEMENT_NODE && !"Object".equals(n.getLocalName())) {
          out.write(canonicalize(n, context));
        }
      }
      QualifyingProperties qp = ((XAdESSignature) signature).getQualifyingProperties();
      // child takes a null parent and returns null, so a signature without UnsignedProperties
      // yields null here instead of an exception, and this group stays empty.
      Node properties = child(child(((DOMStructure) qp).getNode(), XADES_NS, "UnsignedProperties"),
        XADES_NS, "UnsignedSignatureProperties");
      // The walk stops at this time-stamp's own node, which leaves it and later properties out;
      // unmarshalled before, with SignatureTimeStamp, CertificateValues, ArchiveTimeStamp in
      // order, the first two are covered. Before marshalling getNode() is null, so every property
      // is taken.
      for (Node n = properties == null ? null : properties.getFirstChild(); n != null && n != getNode(); n = n.getNextSibling()) {
        if (n.getNodeType() == Node.ELEMENT_NODE) {
          out.write(canonicalize(n, context));
        }
      }
      // The ds:Objects are matched by namespace and local name; one whose direct child is
      // xades:QualifyingProperties is left out.
      List objects = children(sig, XMLDSIG_NS, "Object");
      for (Iterator it = objects.iterator(); it.hasNext();) {
        Node object = (Node) it.next();
        if (child(object, XADES_NS, "QualifyingProperties") == null) {
          out.write(canonicalize(object, context));
        }
      }
    } catch (XMLSignatureException e) {
      // Exceptions from transforms pass on unchanged; any other failure, such as a failed cast or
      // read, is wrapped below.
      throw e;
    } catch (Exception e) {
      throw new XMLSignatureException("Cannot collect the archive time-stamp's data. " + e.getMessage(), e);
    }
    return out.toByteArray();
  }
}
