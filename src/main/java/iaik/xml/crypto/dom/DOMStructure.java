package iaik.xml.crypto.dom;

import iaik.utils.Base64Exception;
import iaik.xml.crypto.utils.DOMUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLStructure;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.UserDataHandler;

/**
 * The parent class for all DOM based XML structures.
 * Subclasses implement the element and attribute handling for 
 * marshalling and unmarshalling.
 * @see #wrapNode(Node)
 * @see org.w3c.dom.Node
 */
public abstract class DOMStructure extends javax.xml.crypto.dom.DOMStructure implements XMLStructure {
    /**
     * Set by unmarshalIDAttribute when the element carries the ID attribute.
     */
    private IdKey idKey;
    
    /**
     * The implementation map for marshalling mechanism. 
     * The String key will be the namespace appended by a single space
     * and the local name of an XML structure. The String value is the 
     * qualified name of the implementation class.
     */
    protected static final Map implMap_ = new HashMap();
    // states of the instances
    public static final int STATE_UNINITIALIZED = -1;
    public static final int STATE_CREATED = 0;
    /**
     * The order of these values is relied on: marshal rebuilds only while state_ <
     * STATE_MARSHALED, and unmarshal works only while state_ < STATE_UNMARSHALED. So an
     * unmarshaled structure (3) counts as marshaled and keeps its node, and a marshaled one (1)
     * can still be unmarshaled.
     */
    public static final int STATE_MARSHALED = 1;
    public static final int STATE_UNMARSHALED = 3;

    /**
     * New structures start as created, neither marshaled nor unmarshaled.
     */
    protected int state_ = STATE_CREATED;

    /**
     * Null until set or after clearMarshalling; never the InvalidNode.
     */
    private Node node;
    private DOMStructure parentStructure;

    /**
     * To maintain setting NS on non-JAXP 1.3 environments
     */
    static final Method lookupNamespaceURIMethod, isDefaultNamespaceMethod;

    /**
     * Key for hash map storage 
     */
    static final class IdKey {
        /**
         * equals and hashCode dereference value, so a key built from null cannot be stored or
         * looked up.
         */
        final String value;

        protected IdKey(String value) {
            this.value = value;
        }

        /**
         * @see Object#equals(Object)
         */
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            // Equal only to another IdKey, never to the bare String, so the same text used as a
            // plain key does not collide.
            if (object instanceof IdKey) {
                return value.equals(((IdKey) object).value);
            }
            return false;
        }
        
        /**
         * @see Object#hashCode()
         */
        public int hashCode() {
            return value.hashCode();
        }

        /**
         * @see Object#toString()
         */
        public String toString() {
            return value.toString();
        }
    }
    /**
     * Builds a key equal to the one stored by unmarshalIDAttribute for the same ID text.
     */
    protected static IdKey newIDforLookUp(String id) {
        return new IdKey(id);
    }
    
    static {
        // Both fields stay null if either lookup fails before its assignment. Throwable is caught
        // so that class initialization itself never fails.
        Method lookupNamespaceURI = null, isDefaultNamespace = null;
        try {
            lookupNamespaceURI = Element.class.getMethod("lookupNamespaceURI", new Class[]{String.class});
            isDefaultNamespace = Element.class.getMethod("isDefaultNamespace", new Class[]{String.class});
        } catch (Throwable t) {
            // we are not in JAXP 1.3 environment
        }
        lookupNamespaceURIMethod = lookupNamespaceURI;
        isDefaultNamespaceMethod = isDefaultNamespace;
    }

    /**
     * Constructor for subclasses without a node.
     */
    protected DOMStructure() {
        // The superclass constructor does not accept null, so it gets an InvalidNode whose every
        // method throws. The real node lives in the own field and is returned by the final
        // getNode(), so the InvalidNode never escapes through this class.
        super(new InvalidNode());
    }
    
    /**
     * Creates a <code>DOMStructure</code> from the given element node.
     * @param node the node
     * @throws NullPointerException if the node is null
     * @throws IllegalArgumentException if the node is not an element
     */
    protected DOMStructure(Node node) {
        super(new InvalidNode());
        if (node == null) {
            throw new NullPointerException("Argument 'node' must not be null");
        }
        if (node.getNodeType() != Node.ELEMENT_NODE) {
            throw new IllegalArgumentException(
                "Given node '" + node + "' must " +
                "be of type '" + Element.class.getName() + "'.");
        }
        this.node = node;
    }
    
    /**
     * No feature is reported as supported by any structure.
     */
    public boolean isFeatureSupported(String featureName) {
        return false;
    }
    
    /**
     * Get the representative <code>Node</code>object for this <code>DOMStructure</code>
     * @return the Node object
     */
    public final Node getNode() {
        // Final, so subclasses cannot bring back the superclass's placeholder node.
        return this.node;
    }
    
    /**
     * Protected setter to set the representative <code>Node</code>object for this <code>DOMStructure</code>.
     * If a node was set before and the new node does not belong to the node of the 
     * parent structure, a <code>MarshalException</code> is thrown.
     * @param node the <code>Node</code> object
     */
    protected final void setNode(Node node) throws MarshalException {
        // check whether the parent structure is already marshaled with another node
        if(this.node != null && node != null && getParentStructure() != null)
            if(getParentStructure().getNode() != node.getParentNode()) {
                throw new MarshalException("Inconsistent Data Structure, please contact Example Labs");
            }
        // The consistency check runs only when an existing node is replaced and a parent structure
        // is known. A first assignment or null is never checked.
        this.node = node;
    }
    
    /**
     * Gets the XML Structure local name
     * @return the XML Structure local name
     */
    public abstract String getLocalName();

    /**
     * Gets the XML Structure namespace
     * @return the XML Structure namespace
     */
    public abstract String getNamespace();
    
    /**
     * Helpful method to join a prefix and local name.
     * @param prefix the prefix
     * @param localName the local name
     * 
     * @return a qualified name
     */
    public static String getQualifiedName(String prefix, String localName) {
        // A null or empty prefix gives the bare local name; prefix "p" with local name "Foo" gives
        // "p:Foo".
        if ((prefix != null) && (prefix.length() > 0)) {
            return prefix + ":" + localName;
        } else {
            return localName;
        }
    }
    
    /**
     * Writes the given bytes as text data to the given element and all its children.
     * @param element the parent element
     * @param bytes the bytes to write
     * @param context the marshalling context
     * @throws MarshalException if an error occurs
     */
    protected static void addBytesToElement(Element element, byte []bytes, javax.xml.crypto.dom.DOMCryptoContext context) throws MarshalException {
        try {
        	// The line-break property must be a byte[] if set. Any other type throws
        	// ClassCastException, which is not wrapped. If it is not set, null is passed.
        	DOMUtils.addBytesToElement(element, bytes, (byte[])context.getProperty("iaik.xml.crypto.base64.linebreak"));
        } catch (IOException ioe) {
        	throw new MarshalException("Failed to marshal property", ioe );
        }
    }
        
    /**
     * Writes the given bytes as text data to the given element and all its children.
     * @param element the parent element
     * @param inStream the bytes to write, represented as an input stream
     * @param context the marshalling context
     * @throws MarshalException if an error occurs
     */
    protected static void addBytesToElement(Element element, InputStream inStream, javax.xml.crypto.dom.DOMCryptoContext context) throws MarshalException {        
        try {
        	DOMUtils.addBytesToElement(element, inStream, (byte[])context.getProperty("iaik.xml.crypto.base64.linebreak"));
        } catch (IOException ioe) {
        	throw new MarshalException(ioe);
        }
    }

    /**
     * Gets the text contents of the given element and all its children as <code>InputStream</code>
     * @param element the element to get the contents from
     * @return the contents as input stream
     * @throws MarshalException if an error occurs
     */
    protected static InputStream getBytesFromElementStream(Element element) throws MarshalException {
        try {
            return DOMUtils.getBytesFromElementChildrensStream(element);
        } catch (IOException ioe) {
            throw new MarshalException(ioe);
        }
    }
    
    /**
     * Gets the text contents of the given element and all its children.
     * @param element the element to get the contents from
     * @return the contents as byte array
     * @throws MarshalException if an error occurs
     */
    protected static byte[] getBytesFromElement(Element element) throws MarshalException {
        try {
            return DOMUtils.getBytesFromElementChildrens(element);
        } catch (Base64Exception base64exception) {
			throw new MarshalException("Unmarshaling failed", base64exception);
        } catch (IOException ioe) {
            throw new MarshalException("Unmarshaling failed", ioe);
        }
    }        
    
    /**
     * Helpful method to join a prefix and local name.
     * @param prefix the prefix
     * @return the qualified name
    */
    public String getQualifiedName(String prefix) {
        return getQualifiedName(prefix, getLocalName());
    }

    /**
     * A marshal method that appends an XML structure to the parent node.
     * @param parentNode the parent node
     * @param nextSibling the next sibling node ((may be null)
     * @param context the marshalling context
     * @return node the appended node to the parent node.
     * @throws MarshalException if an error occurs
     */
    public Node marshal(javax.xml.crypto.dom.DOMCryptoContext context, Node parentNode, Node nextSibling) throws MarshalException {
        // this DOMStructure cannot be reused with different parent nodes
        if(getParentStructure() != null && parentNode != getParentStructure().getNode()) {
            throw new MarshalException("Inconsistent Data Structure, please contact Example Labs");
        }
        // The element is built only if the structure was never marshaled, if clearMarshalling
        // removed its node, or if the target document differs. Otherwise the existing element is
        // kept and only the children below are marshaled again.
        if ((state_ < STATE_MARSHALED) || (getNode() == null) || (DOMUtils.getOwnerDocument(parentNode) != getNode().getOwnerDocument())) {
            setNode(marshalElement(context, parentNode, nextSibling));
            marshalAttributes(context, (Element) getNode());
            // The ID attribute is set only on element nodes. The attribute is registered with no
            // namespace, matching how marshalIDAttribute is expected to create it.
            if(getNode().getNodeType() == Node.ELEMENT_NODE) {
                Attr a = marshalIDAttribute(context, (Element) getNode());
                if(a != null) {
                    ((Element) getNode()).setAttributeNodeNS(a);
                    // register the ID attribute
                    context.setIdAttributeNS((Element) node, null, a.getLocalName());
                    // and the structure under its ID, for lookups while marshalling
                    context.put(new IdKey(a.getValue()), this);
                }
            }
            // state_ is set only after the element, attributes and ID attribute all succeed. After
            // a failure the next call builds a new element, although the element already inserted
            // stays in the parent.
            state_ = STATE_MARSHALED;
        }

        // The base class returns a fresh empty list, so without an override no children are
        // marshaled.
        List childStructList = getChildStructures();
        if (childStructList != null && !childStructList.isEmpty()) {
            Iterator iter = childStructList.iterator();
            while (iter.hasNext()) {
                XMLStructure currentStruct = (XMLStructure) iter.next();
                if (currentStruct instanceof DOMStructure) {
                    // really marshaling or update data, do not ask the states
                    DOMStructure currentDOMStruct = (DOMStructure) currentStruct;
                    // This throws if the child already has any parent, including this one. So a
                    // second marshal of the same structure fails here unless clearMarshalling ran
                    // in between or the child was detached.
                    currentDOMStruct.setParentStructure(this);
                    // A null next sibling appends, so children appear in document order following
                    // the list order.
                    currentDOMStruct.marshal(context, this.getNode(), null);
                } else if(currentStruct instanceof javax.xml.crypto.dom.DOMStructure) {
                    Node currentDOMStructNode = ((javax.xml.crypto.dom.DOMStructure) currentStruct).getNode();
                    // append/import wrapped node
                    if(currentDOMStructNode.getOwnerDocument() != this.getNode().getOwnerDocument()) {
                        // Nodes from another document are deep-imported, and the copy is appended.
                        // A node from the same document is moved by appendChild from its current
                        // parent.
                        currentDOMStructNode = this.getNode().getOwnerDocument().importNode(currentDOMStructNode, true);
                    }
                    this.getNode().appendChild(currentDOMStructNode);
                } else {
                    // Only DOM-based structures can be marshaled as children.
                    throw new MarshalException(this.getClass().getName() + " " + "supports the DOM marshaling mechanism only");
                }
            }
        }
        return getNode();
    }

    /**
     * Creates the root element of an XML structure and inserts it into the parent node.
     * @param context the marshalling context
     * @param parentNode the parent node
     * @param nextSibling the next sibling node ((may be null)
     * @return element the created element.
     * @throws MarshalException if an error occurs
     */    
    protected Element marshalElement(javax.xml.crypto.dom.DOMCryptoContext context, Node parentNode, Node nextSibling) throws MarshalException {
        Document ownerDocument = DOMUtils.getOwnerDocument(parentNode);
        // The namespace prefix comes from the context, falling back to its default prefix.
        String prefix = context.getNamespacePrefix(getNamespace(), context.getDefaultNamespacePrefix());
        String qName = getQualifiedName(prefix);
        Element el = ownerDocument.createElementNS(getNamespace(), qName);
        // insertBefore with a null reference node appends at the end.
        parentNode.insertBefore(el, nextSibling);
        return el;
    }
    
    /**
     * Sets the namespace declaration to this XML structure element node,
     * during the marshalling mechanism, unless the parent structure already 
     * has the namespace in scope.
     * @param context the marshalling context
     * @param elem the element to set the Namespace
     * @throws MarshalException if an error occurs
     */
    protected void marshalAttributes(javax.xml.crypto.dom.DOMCryptoContext context, Element elem) throws MarshalException {
	    String namespaceURI = getNamespace();
	    String nsPrefix = context.getNamespacePrefix(namespaceURI, context.getDefaultNamespacePrefix());
	    DOMStructure parentDOMStruct = getParentStructure();
	    // only required if there is no parent structure or the namespace is not in scope there
	    if(parentDOMStruct == null || !parentDOMStruct.isNSDeclInScope(nsPrefix, namespaceURI)) {
	        DOMUtils.createNSDeclAttribute(context, elem, getNamespace());
	    }
	}
    
    /**
     * This is a helper method to help some methods in this library when checking is a NS in 
     * scope, among them {@link #marshalAttributes(javax.xml.crypto.dom.DOMCryptoContext, Element)}
     * @param nsPrefix
     * @param nsURI
     * @return true if the namespace is already is scope, false otherwise
     * @throws MarshalException
     */
    protected boolean isNSDeclInScope(String nsPrefix, String nsURI) throws MarshalException {
        try {
            Node node = getNode();
            // A null or empty prefix means the default namespace. The String[] is passed as the
            // whole argument array of invoke, not as a single argument.
            if ((nsPrefix == null || nsPrefix.equals("")) && isDefaultNamespaceMethod != null) {
                return isDefaultNamespaceMethod.invoke(node, new String[] { nsURI }).equals(Boolean.TRUE);
            } else if (lookupNamespaceURIMethod != null) {
                // nsURI must not be null here; the resulting NullPointerException is wrapped like
                // any other failure below.
                return nsURI.equals(lookupNamespaceURIMethod.invoke(node, new String[] { nsPrefix }));
            } else if (isDefaultNamespaceMethod != null || lookupNamespaceURIMethod != null) {
                throw new MarshalException("Either both isDefaultNamespace and lookupNamespaceURI or none MUST be available" + node.getClass());
            } else {
                // no JAXP 1.3 supported, cope with it
                return hasNSDeclAttrInScope(nsPrefix, nsURI);
            }
        } catch (Throwable e) {
            // Throwable is caught, so reflective failures, runtime exceptions and the
            // MarshalException above all leave as a new MarshalException.
            throw new MarshalException(e);
        }
    }
    
    /**
     * This is a fallback helper method to help some methods in this library when checking is a NS 
     * already in scope, among them {@link #marshalAttributes(javax.xml.crypto.dom.DOMCryptoContext, Element)}.
     * The nearest matching namespace declaration attribute decides by its value.
     * @param nsPrefix the nsPrefix
     * @param nsURI the nsURI
     * @return true if the namespace is already is scope, false otherwise
     */
    protected boolean hasNSDeclAttrInScope(String nsPrefix, String nsURI) {
        NamedNodeMap nnm;
        Node parentCand = this.getNode();
        // walk up the document tree (E, E, E*, D)
        while(parentCand != null && parentCand.getNodeType() != Node.DOCUMENT_NODE) {
            nnm = parentCand.getAttributes();
            for (int i = 0; i < nnm.getLength(); i++) {
                Node attr = nnm.item(i);
                String attrPrefix = attr.getPrefix();
                String attrLName = attr.getLocalName();
                String attrNSURI = attr.getNodeValue();
                if((nsPrefix == null || nsPrefix.equals("")) && DOMUtils.NamespaceSpecNSPrefix.equals(attrLName)) {
                    // The nearest matching declaration decides and the walk stops there. An
                    // undeclaration with an empty value therefore hides an outer declaration of
                    // the same URI.
                    return attrNSURI.equals(nsURI);
                } else if(DOMUtils.NamespaceSpecNSPrefix.equals(attrPrefix) && attrLName.equals(nsPrefix)) {
                    return attrNSURI.equals(nsURI);
                }
            }
            parentCand = parentCand.getParentNode();
        }
        return false;
    }
    
    /**
     * Marshals ID attribute of the specific implementation to the given element node. 
     * @param context the marshalling context
     * @param elem the element to marshal the attributes to
     * @return Attr the ID attribute node
     */
    protected Attr marshalIDAttribute(javax.xml.crypto.dom.DOMCryptoContext context, Element elem) {
        // override this method to marshal the ID attribute, if any
        return null;
    }
    
    /**
     * Unmarshals this structure's element, its attributes and its child structures.
     * @param context the unmarshalling context
     * @throws MarshalException if an error occurs
     */
    public void unmarshal(javax.xml.crypto.dom.DOMCryptoContext context) throws MarshalException {

        // state_ guards only the element and its attributes. The children are scanned again on
        // every call, and getInstance creates new child structures each time.
        if (state_ < STATE_UNMARSHALED) {
            unmarshalElement(context, (Element) this.getNode());
            NamedNodeMap attrs = getNode().getAttributes();
            if (attrs != null && attrs.getLength() > 0) {
                unmarshalAttributes(attrs, context);
            }
            state_ = STATE_UNMARSHALED;            
        }
        NodeList childNodeList = getNode().getChildNodes();
        if (childNodeList != null && childNodeList.getLength() > 0) {
            unmarshalStructures(childNodeList, context);
        }
    }
    
    /**
     * The public visibility method to unmarshal a D-ish Element with the provided 
     * context.
     * @param context marshalling parameter
     * @param node the representing node
     * @return a DOMStructure representing the returning XML structure
     * @throws MarshalException if an error occurs
     */
    public static DOMStructure getInstance(Node node, javax.xml.crypto.dom.DOMCryptoContext context) throws MarshalException {
        if (node == null) {
            throw new NullPointerException("Argument 'node' must not be null");
        }
        if (node.getNodeType() != Node.ELEMENT_NODE) {
            throw new IllegalArgumentException("Given node '" + node + "' must " + "be of type '" + Element.class.getName() + "'.");
        }
        String localName = node.getLocalName();
        // An element without a registered class yields null here rather than an exception.
        return getInstance(node, context, getImplClass(node.getNamespaceURI(), localName));
    }
    
    protected static final void putImplClass(String namespace, String localName, String implClassName) {
        // For example, namespace "urn:x" and local name "Foo" give the key "urn:x Foo". A null
        // namespace becomes the text "null" through string concatenation.
        implMap_.put(namespace + " " + localName, implClassName);
    }
    
    protected static final String getImplClass(String namespace, String localName) {
        return (String) implMap_.get(namespace + " " + localName);
    }
    
    /**
     * The protected visibility method to unmarshal a D-ish Element with the provided 
     * context and an provided implementation class.
     * @param context marshalling parameter
     * @param node the representing node
     * @param implClassQName the implementation node
     * @return a DOMStructure representing the returning XML structure
     * @throws MarshalException if an error occurs
     */
    protected static DOMStructure getInstance(Node node, javax.xml.crypto.dom.DOMCryptoContext context, String implClassQName) throws MarshalException {
        if(implClassQName != null) {
            Class implClass;
            // The defining loader is used when there is one. A null loader means the bootstrap
            // loader, and then Class.forName is used.
            ClassLoader loader = DOMStructure.class.getClassLoader();
            if(loader != null) {
                try {
                    implClass = loader.loadClass(implClassQName);
                } catch (ClassNotFoundException cnfe) {
                    throw new MarshalException("Implementation class '" + implClassQName + "' of " + "element '" + node.getNamespaceURI() + ":" + node.getLocalName() + "' not found. "
                        + cnfe.getMessage());
                }
            } else {
                try {
                    implClass = Class.forName(implClassQName);
                } catch (ClassNotFoundException cnfe) {
                    throw new MarshalException("Implementation class '" + implClassQName + "' of " + "element '" + node.getNamespaceURI() + ":" + node.getLocalName() + "' not found. "
                        + cnfe.getMessage());
                }
            }
            // Every registered implementation class must have a public constructor taking
            // (DOMCryptoContext, Node), because getConstructor finds public constructors only.
            Class[] constrArgClasses = new Class[] { javax.xml.crypto.dom.DOMCryptoContext.class, Node.class };
            try {
                Constructor constructor = implClass.getConstructor(constrArgClasses);
                return (DOMStructure) constructor.newInstance(new Object[] {context, node});
            } catch (InvocationTargetException ite) {
                // The target is unwrapped so that a MarshalException or runtime exception thrown
                // by the constructor reaches the caller unchanged. Only other checked exceptions
                // and errors are wrapped.
                Throwable target = ite.getTargetException();
                if (target instanceof RuntimeException) {
                    throw (RuntimeException) target;
                } else if (target instanceof MarshalException) {
                    throw (MarshalException) target;
                } else {
                    throw new MarshalException("Invocation failed when creating an instance of class '" + implClassQName + "' for element '" + node.getNamespaceURI() + ":"
                        + node.getLocalName() + "'. " + ite.getMessage(), ite);
                }
            } catch (Exception e) {
                throw new MarshalException("Failed to create instance of class '" + implClassQName + "' for element '" + node.getNamespaceURI() + ":" + node.getLocalName() + "'. "
                    + e.getMessage(), e);
            }
        }
        return null;
    }
    
    /**
     * Unmarshals an element correct, and cares about the right element nodes.
     * This method at the moment cares only about the namespace declaration attributes,
     * @param context
     * @param el
     * @throws MarshalException
     */
    protected void unmarshalElement(javax.xml.crypto.dom.DOMCryptoContext context, Element el) throws MarshalException {
        // get namespace prefix
        NamedNodeMap namespaces = el.getAttributes();
        for (int i = 0; i < namespaces.getLength(); i++) {
            Node nsAttr = namespaces.item(i);
            String prefix = nsAttr.getPrefix();
            // Only prefixed declarations are recorded here; a default namespace declaration has no
            // prefix and is skipped.
            if(DOMUtils.NamespaceSpecNSPrefix.equals(prefix)) {
                String nsURI= nsAttr.getNodeValue();
                // save only namespaces not seen
                if(context.getNamespacePrefix(nsURI, null) == null) {
                    if (nsURI == null || nsURI.equals("")) {
                        throw new MarshalException("Invalid Namespace Declaration");
                    }
                    context.putNamespacePrefix(nsURI, nsAttr.getLocalName());
                }
            }
        }
        
        // register the prefix of the element's own namespace, if not known yet
        if(el.getNamespaceURI() != null) {
            // An element in the default namespace has a null prefix, and nothing is recorded for
            // it.
            if(context.getNamespacePrefix(el.getNamespaceURI(), null) == null && el.getPrefix() != null) {
                context.putNamespacePrefix(el.getNamespaceURI(), el.getPrefix());
            }
        }
    }

    protected void unmarshalAttributes(NamedNodeMap attributes, javax.xml.crypto.dom.DOMCryptoContext context) throws MarshalException {
        // cares for sub-classes
    }
    
    /**
     * Unmarshals the ID attribute, and cares about the ID registration in the unmarshalling context.
     * @param nnm the node name map containing all attributes of the XML element
     * @param context the unmarshalling context
     * @param attrName the attribute name used for ID checking
     * @return the value of the ID
     */
    protected String unmarshalIDAttribute(NamedNodeMap nnm, javax.xml.crypto.dom.DOMCryptoContext context, String attrName) throws MarshalException {
        // get the ID attribute with the given name and no namespace
        Attr idAttr = (Attr) (nnm.getNamedItemNS(null, attrName));
        // Without the attribute nothing is registered, and null is returned.
        if(idAttr != null) {
            this.idKey = new IdKey(idAttr.getValue());
            // put this DOMStructure with the provided key
            DOMStructure oldStruct = null;
            // For the library's own context only the map entry is stored here. The ID attribute is
            // registered on the element only in the other branch.
            if(context instanceof DOMCryptoContext) {               
                // put returns the entry previously stored under an equal key, which is how
                // duplicates are found. The key is an IdKey rather than the String, so ID entries
                // never match plain string-keyed entries of the context.
                oldStruct = (DOMStructure) ((DOMCryptoContext) context).put(this.idKey, this);
            } else {
                // register the ID attribute
                String aName = idAttr.getLocalName();
                String aNS = idAttr.getNamespaceURI();
                context.setIdAttributeNS((Element) this.getNode(), aNS, aName);
                oldStruct = (DOMStructure) context.put(this.idKey, this);
            }
            // By now put has already replaced the earlier entry, so the new structure stays
            // registered under the ID when DuplicateIdException is thrown. idKey is also already
            // set.
            if(oldStruct != null) {
                // another structure was already registered with this ID
                throw new DuplicateIdException(oldStruct, this);
            } 
            
            // return the String value of the ID, which can be used to look up
            // the registered structure
            return idAttr.getValue().intern();
        } else {
            // no ID attribute
            return null;
        }
    }

    /**
     * Here we are forcing a recursion on the structures
     * @param childNodeList the child nodes to unmarshal
     * @param context the unmarshalling context
     * @throws MarshalException if an error occurs
     */
    protected void unmarshalStructures(NodeList childNodeList, javax.xml.crypto.dom.DOMCryptoContext context) throws MarshalException {
        // A null list is treated as no children.
        if (childNodeList == null) {
            return;
        }
        // skip non-element nodes
        for (int i = 0; i < childNodeList.getLength(); i++) {
            Node currentChild = childNodeList.item(i);
            // Text, comment and other non-element children are skipped.
            if (currentChild.getNodeType() == Node.ELEMENT_NODE) {
                DOMStructure struct = getInstance(currentChild, context);
                // Elements with no registered implementation are dropped silently.
                if (struct != null) {
                    putChildStructure(struct);
                }
            }
        }
    }
    
    protected List getChildStructures() {
        // Subclasses with children override this; callers get a fresh list and cannot change the
        // structure through it.
        return new ArrayList();
    }
    /**
     * This method is called during the unmarshalling process, in between calls to unmarshal
     * 
     * @param childStruct the child structure to put. 
     * @throws MarshalException if an error occurs
     */
    protected void putChildStructure(DOMStructure childStruct) throws MarshalException {
        if (childStruct != null) {
            // The base class stores nothing; subclasses override this to keep the child and call
            // it for the parent link.
            childStruct.setParentStructure(this);
        }
    }
     
    /**
     * Sets this parent structure field. To be called only by the parent with itself.
     * A parent structure that is already set cannot be replaced by another one.
     * @param parentStructure the parent structure, or null to reset it
     */
    protected void setParentStructure(DOMStructure parentStructure) throws MarshalException {
        // Whatever parent is already set, passing that same parent again throws. Passing a
        // different non-null parent also throws. Passing null always succeeds and clears the link.
        if(this.parentStructure != null && this.parentStructure == parentStructure) {
            // setting twice makes anyway no sense
            throw new MarshalException("ParentStructure of " + getLocalName() + " " +
                    "cannot be set twice to the same value " + this.parentStructure.getLocalName());
        }
        if(this.parentStructure != null && parentStructure != null) {
            throw new MarshalException("ParentStructure of " + getLocalName() + " " +
                    "cannot be set twice. " +
                    " Currently value " + this.parentStructure.getLocalName() + " cannot be set to " + parentStructure.getLocalName() );
        }
        this.parentStructure = parentStructure;
    }
    
    /**
     * Gets the parent structure.
     * @return null if none parent structure exists
     */
    protected static DOMStructure getParentStructureOf(DOMStructure derivedStructure) {
        return derivedStructure.getParentStructure();
    }
    
    /**
     * Gets the parent structure protected, access solely allowed of DOMStructure
     * @return null if none parent structure exists
     */
    protected DOMStructure getParentStructure() {
        return this.parentStructure;
    }
    
    /**
     * Wraps a <code>Node</code> object to a <code>DOMStructure</code>, 
     * so that it can be marshalled as part of other structures.
     * @param node the DOM node to wrap
     * @return a NodeWrapper wrapping the node
     */
    public static DOMStructure wrapNode(Node node) {
        return new NodeWrapper(node);
    }

    protected static void clearMarshalling(DOMStructure structure) {
        structure.clearMarshalling();
    }

    /**
     * Removes the marshalled nodes of this structure and its children and
     * resets it to the created state.
     */
    protected void clearMarshalling() {
        // Children are cleared before this node is detached. Afterwards state_ is STATE_CREATED
        // and node is null, so the next marshal builds a fresh element. idKey is not reset.
        List childStructures = getChildStructures();
        if(childStructures != null && childStructures.size() > 0) {
            Iterator iter = childStructures.iterator();
            while(iter.hasNext()) {
                DOMStructure childStruct = (DOMStructure) iter.next();
                childStruct.clearMarshalling();
            }
        }
        if(this.node != null) {
            Node parentNode = getNode().getParentNode();
            if(parentNode != null) {
                parentNode.removeChild(this.node);
            }
        }
        this.node = null;
        this.parentStructure = null;
        state_ = STATE_CREATED;
    }
    
    /**
     * Wraps a plain DOM node as a <code>DOMStructure</code>.
     */
    protected static final class NodeWrapper extends DOMStructure {

        /**
         * @param node
         */
        protected NodeWrapper(Node node) {
            super();
            // this.node is still null at this point, so setNode skips its consistency check and
            // cannot throw; the catch only satisfies the checked exception. Unlike the protected
            // constructor, any node type and null are accepted.
            try {
				setNode(node);
			} catch (MarshalException e) {
				e.printStackTrace();
				throw new RuntimeException(e.getMessage());
			}
        }

        /**
         * @see iaik.xml.crypto.dom.DOMStructure#getLocalName()
         */
        public String getLocalName() {
            // Both name getters read the wrapped node and fail if it is null.
            return getNode().getLocalName();
        }

        /**
         * @see iaik.xml.crypto.dom.DOMStructure#getNamespace()
         */
        public String getNamespace() {
            return getNode().getNamespaceURI();
        }
        
        
        /**
         * A wrapper never removes or forgets its node, because the node is not owned by this
         * structure. Only the parent link is reset. setParentStructure(null) cannot throw, so the
         * empty catch is never reached.
         */
        protected void clearMarshalling() {
            List childStructures = getChildStructures();
            if(childStructures != null && childStructures.size() > 0) {
                Iterator iter = childStructures.iterator();
                while(iter.hasNext()) {
                    DOMStructure childStruct = (DOMStructure) iter.next();
                    childStruct.clearMarshalling();
                }
            }
            try {
                // no setNode(null)
                setParentStructure(null);
            } catch (MarshalException e) {
            }
        }
        
        /**
         * @see iaik.xml.crypto.dom.DOMStructure#marshal(javax.xml.crypto.dom.DOMCryptoContext, org.w3c.dom.Node, org.w3c.dom.Node)
         */
        public Node marshal(javax.xml.crypto.dom.DOMCryptoContext context, Node parentNode, Node nextSibling) throws MarshalException {
            
            // This marshal never calls the base one, so a wrapper gets no namespace declaration,
            // no ID attribute and no child structures, and state_ is left unchanged. nextSibling
            // is ignored; the node is always appended last.
            Document ownerDocument = parentNode.getOwnerDocument();
            Node node = this.getNode();
            // nodes of another document are imported
            if(node.getOwnerDocument() != ownerDocument) {
                node = ownerDocument.importNode(this.getNode(), true);
                setNode(parentNode.appendChild(node));
            } else if(parentNode != node.getParentNode()){
                node = node.cloneNode(true);
                setNode(parentNode.appendChild(node));
            } else /* parents ==  */{
                throw new MarshalException("A wrapped Node either has to be in another document " +
                		"so it can be imported, but it should not be marhalled twice into the same parent.");
            }
            return getNode();
        }
        
    }
    
    /**
     * Static, so switching it affects every structure in the process.
     */
    private static boolean backToCompatibility = false;
    
    /**
     * Switches the behaviour of {@link #getHere()} back to the one prior to version 1.14,
     * which returns the structure's own node instead of its "URI" attribute.
     * @param enabled true to enable the compatibility mode
     */
    public static void setBackToCompatibilityPrior1_14(boolean enabled) {
        backToCompatibility = enabled;
    }
    
    /**
     * Gets the "here" node of this structure: the "URI" attribute of its node if present
     * and the compatibility mode is off, otherwise the node itself.
     * @return the here node
     */
    protected Node getHere() {
        // By default the "URI" attribute without namespace is returned when present. If it is
        // absent, or compatibility mode is on, the node itself is returned, which may be null.
        if(this.node != null && !backToCompatibility) {
            Node node = this.getNode();
            if(node != null) {
                NamedNodeMap nnm = node.getAttributes();
                if(nnm != null) {
                    node = nnm.getNamedItemNS(null, "URI");
                    if(node != null) {
                        return node;
                    }
                } 
            }
        }
        return this.node;
    }
    
    /**
     * Gets the child structure version for inherited implementers to do version checks.
     * @return an empty String if no version is to be checked.
     */
    protected String getChildStructureVersion() {
        // An empty string means no version check.
        return "";
    }
    
    /**
     * Returns the class name, the state and, if available, the node of this structure.
     * 
     * @see Object#toString()
     */
    public String toString() {
        String result = getClass().getName() + "(", stateName;
        switch (this.state_) {
            case DOMStructure.STATE_CREATED : {
                stateName = "STATE_CREATED";
                break;
            }
            case DOMStructure.STATE_MARSHALED : {
                stateName = "STATE_MARSHALED";
                break;
            }
            case DOMStructure.STATE_UNMARSHALED : {
                stateName = "STATE_UNMARSHALED";
                break;
            }
            case DOMStructure.STATE_UNINITIALIZED : {
                stateName = "STATE_UNINITIALIZED";
                break;
            }
            default : {
                stateName = "STATE_UNKNOWN " + state_;
                break;
            }
        }
        result += stateName + ")";
        
        // The node text is appended only when a node is set.
        if(node != null && !(node instanceof InvalidNode)) {
            result += " : ";
            result += DOMUtils.nodeToString(this.node);
        }
        return result;
    }

    /**
     * Placeholder node handed to the parent class; every method fails.
     */
    private static class InvalidNode implements Node {

        /**
         * Private, so only this class creates placeholders; every method throws, so any use of the
         * placeholder shows up at once.
         */
        private InvalidNode() {
        }

        public Node appendChild(Node newChild) throws DOMException {
            throw new IllegalStateException("Internal Error, please contact Example Labs");
        }

        public Node cloneNode(boolean deep) {
            throw new IllegalStateException("Internal Error, please contact Example Labs");
        }

        public NamedNodeMap getAttributes() {
            throw new IllegalStateException("Internal Error, please contact Example Labs");
        }

        public NodeList getChildNodes() {
            throw new IllegalStateException("Internal Error, please contact Example Labs");
        }

        public Node getFirstChild() {
            throw new IllegalStateException("Internal Error, please contact Example Labs");
        }

        public Node getLastChild() {
            throw new IllegalStateException("Internal Error, please contact Example Labs");
        }

        public String getLocalName() {
            throw new IllegalStateException("Internal Error, please contact Example Labs");
        }

        public String getNamespaceURI() {
            throw new IllegalStateException("Internal Error, please contact Example Labs");
        }

        public Node getNextSibling() {
            throw new IllegalStateException("Internal Error, please contact Example Labs");
        }

        public String getNodeName() {
            throw new IllegalStateException("Internal Error, please contact Example Labs");
        }

        public short getNodeType() {
            throw new IllegalStateException("Internal Error, please contact Example Labs");
        }

        public String getNodeValue() throws DOMException {
            throw new IllegalStateException("Internal Error, please contact Example Labs");
        }

        public Document getOwnerDocument() {
            throw new IllegalStateException("Internal Error, please contact Example Labs");
        }

        public Node getParentNode() {
            throw new IllegalStateException("Internal Error, please contact Example Labs");
        }

        public String getPrefix() {
            throw new IllegalStateException("Internal Error, please contact Example Labs");
        }

        public Node getPreviousSibling() {
            throw new IllegalStateException("Internal Error, please contact Example Labs");
        }

        public boolean hasAttributes() {
            throw new IllegalStateException("Internal Error, please contact Example Labs");
        }

        public boolean hasChildNodes() {
            throw new IllegalStateException("Internal Error, please contact Example Labs");
        }

        public Node insertBefore(Node newChild, Node refChild) throws DOMException {
            throw new IllegalStateException("Internal Error, please contact Example Labs");
        }

        public boolean isSupported(String feature, String version) {
            throw new IllegalStateException("Internal Error, please contact Example Labs");
        }

        public void normalize() {
            throw new IllegalStateException("Internal Error, please contact Example Labs");
        }

        public Node removeChild(Node oldChild) throws DOMException {
            throw new IllegalStateException("Internal Error, please contact Example Labs");
        }

        public Node replaceChild(Node newChild, Node oldChild) throws DOMException {
            throw new IllegalStateException("Internal Error, please contact Example Labs");
        }

        public void setNodeValue(String nodeValue) throws DOMException {
            throw new IllegalStateException("Internal Error, please contact Example Labs");
        }

        public void setPrefix(String prefix) throws DOMException {
            throw new IllegalStateException("Internal Error, please contact Example Labs");
        }
        

        public String getBaseURI() {
            throw new IllegalStateException("Internal Error, please contact Example Labs");
        }

        public short compareDocumentPosition(Node other) throws DOMException {
            throw new IllegalStateException("Internal Error, please contact Example Labs");
        }

        public String getTextContent() throws DOMException {
            throw new IllegalStateException("Internal Error, please contact Example Labs");
        }

        public void setTextContent(String textContent) throws DOMException {
            throw new IllegalStateException("Internal Error, please contact Example Labs");
        }

        public boolean isSameNode(Node other) {
            throw new IllegalStateException("Internal Error, please contact Example Labs");
        }

        public String lookupPrefix(String namespaceURI) {
            throw new IllegalStateException("Internal Error, please contact Example Labs");
        }

        public boolean isDefaultNamespace(String namespaceURI) {
            throw new IllegalStateException("Internal Error, please contact Example Labs");
        }

        public String lookupNamespaceURI(String prefix) {
            throw new IllegalStateException("Internal Error, please contact Example Labs");
        }

        public boolean isEqualNode(Node arg) {
            throw new IllegalStateException("Internal Error, please contact Example Labs");
        }

        public Object getFeature(String feature, String version) {
            throw new IllegalStateException("Internal Error, please contact Example Labs");
        }

        public Object setUserData(String key, Object data,
                UserDataHandler handler) {
            throw new IllegalStateException("Internal Error, please contact Example Labs");
        }

        public Object getUserData(String key) {
            throw new IllegalStateException("Internal Error, please contact Example Labs");
        }
    
    }
}
