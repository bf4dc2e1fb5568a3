package iaik.xml.crypto.enc;

import iaik.xml.crypto.dom.DOMNodeSetData;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.Debug;
import iaik.xml.crypto.utils.Nodes;
import iaik.xml.crypto.utils.Serializer;
import iaik.xml.filter.impl.dsig.SequenceTraverser;
import iaik.xml.filter.impl.enc.WrapInputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.security.Key;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.enc.EncryptedData;
import javax.xml.crypto.enc.EncryptionProperties;
import javax.xml.crypto.enc.ToBeEncrypted;
import javax.xml.crypto.enc.ToBeEncryptedOctetStream;
import javax.xml.crypto.enc.XMLDecryptContext;
import javax.xml.crypto.enc.XMLEncryptContext;
import javax.xml.crypto.enc.XMLEncryptionException;
import javax.xml.crypto.enc.dom.DOMDecryptContext;
import javax.xml.crypto.enc.dom.DOMEncryptContext;
import javax.xml.crypto.enc.dom.DOMToBeEncryptedXML;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class EncryptedDataImpl extends EncryptedTypeImpl implements EncryptedData {

  /**
   * The flag indicates if this <code>EncryptedData</code> has already been
   * replaced by its decryption.
   */
  private boolean replaced = false;
  
  /**
   * Creates an <code>EncryptedData</code> from an existing XML structure.
   * 
   * @param context the <code>XMLCryptoContext</code> containing additional
   *                context for the unmarshalling
   * @param node the <code>EncryptedData</code> to unmarshal from
   * @throws NullPointerException if <code>context</code> is <code>null</code>
   * @throws MarshalException if the given element cannot be unmarshaled to a complete <code>EncryptedData</code> 
   */
  public EncryptedDataImpl(DOMCryptoContext context, Node node) throws MarshalException {
    // The context is checked only after the superclass has stored the node.
    super(node);
    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }
    unmarshal(context);
    // Unmarshalling can succeed without CipherData, which this element requires.
    if (cipherData_ == null) {
      throw new MarshalException("The content of element '"+node+"' is not complete.");
    }
  }

  /**
   * Constructor of class EncryptedData.
   * 
   * @param tbe the data to be encrypted
   * @param encryptionMethod the encryption method
   * @param keyInfo the key info
   * @param encryptionProperties the encryption properties
   * @param type the general classification URI
   * @param cipherReference the cipher reference
   * @throws IllegalArgumentException if <code>tbe</code> is neither a
   *                                  <code>ToBeEncryptedOctetStream</code> nor a
   *                                  <code>DOMToBeEncryptedXML</code>
   */
  public EncryptedDataImpl(ToBeEncrypted tbe, EncryptionMethodImpl encryptionMethod, KeyInfo keyInfo, EncryptionProperties encryptionProperties, String type, CipherReferenceImpl cipherReference)  {
    super(tbe, encryptionMethod, keyInfo, encryptionProperties, type, cipherReference);
    // The superclass has already run with tbe before this check, so invalid input fails only after
    // that work.
    if (!(tbe instanceof ToBeEncryptedOctetStream)  && !(tbe instanceof DOMToBeEncryptedXML)) {
      throw new IllegalArgumentException("Argument 'toBeEncrypted' must be of type '"+ 
          ToBeEncryptedOctetStream.class.getName() + 
          "' or '"+DOMToBeEncryptedXML.class.getName()+"'.");
    }    
  }

  public String getLocalName() {
    return "EncryptedData";
  }
  
  public void decryptAndReplace(XMLDecryptContext dc) throws XMLEncryptionException {

    if (!(dc instanceof DOMDecryptContext)) {
      throw new XMLEncryptionException("The DOM marshaling mechanism is supported only.");
    }
        
    // Once replaced, the node has been set to null, so this check gives the clearer message.
    if (replaced) {
      throw new XMLEncryptionException("Method decryptAndReplace() is not applicable if EncryptedData has already been replaced.");
    }

    if (getNode() == null) {
      throw new XMLEncryptionException("Method decryptAndReplace() is not applicable if EncryptedData has not yet been marshaled or has already been replaced."); // Note restriction.
    }
    
    if (getNode().getParentNode() == null) {
      throw new XMLEncryptionException("Method decryptAndReplace() is not applicable if EncryptedData has no parent node."); // Note restriction.
    }

    // A missing type is allowed and treated like element or content; any other type cannot be
    // parsed back into the tree.
    if (type_ != null) {
      if (!("http://www.w3.org/2001/04/xmlenc#Element".equals(type_) || "http://www.w3.org/2001/04/xmlenc#Content".equals(type_))) {
        throw new XMLEncryptionException("Method decryptAndReplace() is not applicable for EncryptedData of type '"+type_+"'.");
      }      
    }

    Key kv = selectKey(dc, false);

    InputStream cipherData = cipherData_.getCipherData(dc);

    InputStream replacement = encryptionMethod_.decrypt(kv, cipherData);

    Node parent = getNode().getParentNode();
    // A document parent means the decrypted data is a whole element replacing the root.
    boolean isDocument = parent.getNodeType() == Node.DOCUMENT_NODE; // MUST be DOM.

    if (!isDocument) {
      // Non-document content is wrapped using the parent so that fragment content, possibly
      // several nodes or text, parses as one document whose element children are unwrapped below.
      replacement = new WrapInputStream(replacement, parent);
    }
    
    OutputStream os = Debug.getOutputStreamFrom(dc);
    if (os != null) {
      try {
        OutputStreamWriter debugWriter = new OutputStreamWriter(os);
        debugWriter.write("Replacement Stream:");
        debugWriter.flush();
        replacement = Debug.inputStream(replacement, os);        
      } catch (IOException iox) {
        Debug.topLevelLog("Failed to write to debug output stream. "+iox.getMessage());
      }
    }

    Document decryptedDocument;
    try {
      decryptedDocument = DOMUtils.parse(replacement, null, null, dc);
    } catch (SAXException saxx) {
      throw new XMLEncryptionException("Failed to parse decrypted data. "+saxx.getMessage(), saxx);
    } catch (IOException iox) {
      throw new XMLEncryptionException("Failed to parse decrypted data. "+iox.getMessage(), iox);
    } catch (ParserConfigurationException pcx) {
      throw new XMLEncryptionException("Failed to get XML Parser for parsing the decrypted data.", pcx);
    }

    Element decryptedElement = decryptedDocument.getDocumentElement();
    Document document = getNode().getOwnerDocument();
    Node decryptedNode;
    if (isDocument) {
      // Nodes from the parsed document must be imported before insertion into the target document.
      decryptedNode = document.importNode(decryptedElement, true);
    } else {
      DocumentFragment fragment = document.createDocumentFragment();

        NodeList decryptedChildNodes = decryptedElement.getChildNodes();

        // The children of the wrapper element, not the wrapper, become the replacement.
        for (int i = 0; i < decryptedChildNodes.getLength(); i++) {
          fragment.appendChild(document.importNode(decryptedChildNodes.item(i), true));
        }
      decryptedNode = fragment;
    }

    // Replacing with a fragment inserts all its children in place of the EncryptedData node.
    parent.replaceChild(decryptedNode, getNode());

    try {
      // The stale node reference is cleared so a second call fails at the null-node check.
      setNode(null);
    } catch (MarshalException e) {
      // ignored
    }

    replaced = true;

  }

  /**
   * Encrypt the related <code>ToBeEncrypted</code> data.
   * For DOM marshaling and <code>EncryptedData</code> of type
   * <code>http://www.w3.org/2001/04/xmlenc#Element</code> this encryption method
   * does preserve any existing "intrinsic" namespace declarations (these are
   * namespace declarations that are used by namespace prefixes of elements that are
   * children of an element).
   * 
   * @param context the encryption context (e.g. or public key, crypto provider)
   * @throws XMLEncryptionException if the encryption fails for any reason
   * @throws MarshalException if no parent node for marshaling is available or marshaling fails
   */  
  public void encrypt(XMLEncryptContext context) throws XMLEncryptionException, MarshalException {

    if (!(context instanceof DOMEncryptContext)) {
      throw new XMLEncryptionException("The DOM marshaling mechanism is supported only.");
    }

    DOMEncryptContext ec = (DOMEncryptContext) context;
    
    if (tbe_ == null) {
      throw new XMLEncryptionException("Cannot encrypt an unmarshaled EncryptedData.");
    }

    if (tbe_ instanceof DOMToBeEncryptedXML) {

      String type = ((DOMToBeEncryptedXML) tbe_).getType();

      NodeList nl = ((DOMToBeEncryptedXML) tbe_).getNodeList();
      // An empty list leaves no position to encrypt at or replace.
      if (nl.getLength() == 0) {
        throw new XMLEncryptionException("DOMToBeEncrypted must not contain an empty node list.");
      }
      if ("http://www.w3.org/2001/04/xmlenc#Element".equals(type)) {
        // Element type needs exactly one element node.
        if (nl.getLength() != 1 || nl.item(0).getNodeType() != Node.ELEMENT_NODE) {
          throw new XMLEncryptionException("If EncryptedData is of type 'http://www.w3.org/2001/04/xmlenc#Element' DOMToBeEncrypted must contain a single element node.");
        }
      } else {
        Node node = nl.item(0);
        if (node.getParentNode() == null) {
          throw new XMLEncryptionException("DOMToBeEncrypted must not contain an node that has no parent node.");
        }
        // Content nodes must be consecutive siblings, e.g. item 1 must be item 0's next sibling,
        // so the whole run can be replaced by one node.
        for (int i = 1;  i < nl.getLength(); i++) {
          if (node.getNextSibling() != nl.item(i)) {
            throw new XMLEncryptionException("DOMToBeEncrypted nodes must be siblings.");
          }
          node = nl.item(i);
        }
      }

    } else if (ec.getParent() == null) {
      throw new MarshalException("If the data to be encrypted is not of type '"+
          DOMToBeEncryptedXML.class.getName()+
          "' a parent node for marshaling the EncryptedData must be provided in the DOMEncryptContext.");
    }
    Key kv = selectKey(context, true);

    if (tbe_ instanceof DOMToBeEncryptedXML) {

      ByteArrayOutputStream serializedOctetStream = new ByteArrayOutputStream();
      OutputStream os = null; // for all the debugging stuff

      DOMToBeEncryptedXML tbe = (DOMToBeEncryptedXML) tbe_;

      NodeList nl = tbe.getNodeList();
      // as we might replace the node by its marshaled version, we must keep record of its parent and next sibling
      Node parent = nl.item(0).getParentNode();
      // Parent and following sibling are captured before any change so the EncryptedData can be
      // inserted at the same place later.
      Node nextSibling = nl.item(nl.getLength()-1).getNextSibling();

      CanonicalizationMethod cm = tbe.getCanonicalizationMethod();

      if (cm == null) {
        // no canonicalization
        OutputStream cipherStream = encryptionMethod_.encrypt(kv, serializedOctetStream);
        Serializer serializer = new Serializer(tbe.getNodeList(), cipherStream);
        try {
          serializer.serialize();
          // Closing the cipher stream flushes the final cipher block into the byte buffer.
          cipherStream.close();
        }
        catch (IOException iox) {
          throw new XMLEncryptionException("Failed to serialize to-be encrypted data. "+iox.getMessage(), iox);
        }
      } else {
        // c14n requested

        Element container = parent.getNodeType() == Node.DOCUMENT_NODE? ((Document) parent).getDocumentElement() : (Element) parent;
        // Namespace declarations from ancestors are spread onto the container so canonicalized
        // output keeps in-scope prefixes; they are withdrawn after encryption, also if it fails.
        List distributedNSDeclaration = DOMUtils.distributeNSDeclarations(container);

        SequenceTraverser traverser = new SequenceTraverser(Nodes.iterator(nl), true, true);
        Data d;
        try {
          d = cm.transform(new DOMNodeSetData(traverser), context);
        } catch (TransformException tx) {
          DOMUtils.withdrawDistributedNSDeclarations(container, distributedNSDeclaration);
          throw new XMLEncryptionException("Failed to canonicalize plain text, "+tx.getMessage(), tx);
        }
        // The canonicalization method must yield octet-stream data, otherwise this cast fails.
        OctetStreamData canonicalizedOctetStream = (OctetStreamData) d;
        InputStream plainTextInputStream = canonicalizedOctetStream.getOctetStream();

        try {
          Object osObject = context.getProperty(Debug.DEBUG_OUTPUT_STREAM);          
          os = osObject instanceof OutputStream ? (OutputStream) osObject : null;          
          if (os != null) {
            plainTextInputStream = Debug.inputStream(plainTextInputStream, os);
          }          
          InputStream cipherStream = encryptionMethod_.encrypt(kv,  plainTextInputStream);
          byte[] buffer = new byte[1024];
          int r;
          while( (r = cipherStream.read(buffer))!=-1) {
            serializedOctetStream.write(buffer, 0, r);
          }
          serializedOctetStream.flush();
        }
        catch (IOException iox) {
          throw new XMLEncryptionException("Failed to encrypt. "+iox.getMessage(), iox);
        }
        finally {
          DOMUtils.withdrawDistributedNSDeclarations(container, distributedNSDeclaration);
        }
      }
      cipherData_.setCipherText(serializedOctetStream.toByteArray());
      
      // Without a parent in the context, the to-be-encrypted nodes are
      // replaced by the resulting EncryptedData.

      if (ec.getParent() == null) {
        // The plain nodes are removed first, so that a document element can be replaced, and the
        // new node is marshalled at the recorded position.
        // Nodes are copied to a separate list first because a live node list could change while
        // children are removed.
        List toBeRemoved = new ArrayList();
        for (int i = 0; i<nl.getLength(); i++) {
          toBeRemoved.add(nl.item(i));
        }
        for (Iterator it = toBeRemoved.iterator(); it.hasNext(); ) {
          parent.removeChild((Node) it.next());
        }
        marshal(ec, parent, nextSibling);
      } else {
        marshal(ec, ec.getParent(), ec.getNextSibling());
      }
      
    } else if(tbe_ instanceof ToBeEncryptedOctetStream) {

      InputStream plainTextInputStream = ((ToBeEncryptedOctetStream) tbe_).getInputStream();
      InputStream cipherStream = encryptionMethod_.encrypt(kv, plainTextInputStream);
      ByteArrayOutputStream serializedOctetStream = new ByteArrayOutputStream();

      try {
        byte[] buffer = new byte[1024];
        int r;
        while( (r = cipherStream.read(buffer))!=-1) {
          serializedOctetStream.write(buffer, 0, r);
        }
        serializedOctetStream.flush();
      }
      catch (IOException iox) {
        String msg = "Failed to encrypt. ";
        // An algorithm without a colon cannot be an absolute URI, which may explain the failure.
        if (encryptionMethod_ != null && encryptionMethod_.getAlgorithm().indexOf(":") == -1) {
          msg += "XSECT WARNING: "+encryptionMethod_.getAlgorithm()+" may not be a valid URI. " +
          "(e.g. http://www.w3.org/2001/04/xmlenc#aes128-cbc would be a valid identifier)";
        }
        throw new XMLEncryptionException(msg+" "+iox.getMessage(), iox);
      }
      cipherData_.setCipherText(serializedOctetStream.toByteArray());
      
      // Without a parent the cipher text is only stored and no element is marshalled.
      if (ec.getParent() != null) {
        marshal(ec, ec.getParent(), ec.getNextSibling());
      }
    } else {
      throw new XMLEncryptionException("Failed to encrypt. ToBeEncrypted type '"+tbe_+"' is not supported by EncryptedData.");
    }
  }

}
