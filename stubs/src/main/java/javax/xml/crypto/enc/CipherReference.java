package javax.xml.crypto.enc;

import javax.xml.crypto.URIReference;
import javax.xml.crypto.XMLStructure;

/**
 * Stand-in for the JSR 106 xenc:CipherReference (the JDK lacks javax.xml.crypto.enc).
 */
public interface CipherReference extends URIReference, XMLStructure {
}
