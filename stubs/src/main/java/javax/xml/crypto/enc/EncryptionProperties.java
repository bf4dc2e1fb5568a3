package javax.xml.crypto.enc;

import javax.xml.crypto.XMLStructure;

/**
 * Stand-in for the JSR 106 xenc:EncryptionProperties (the JDK lacks javax.xml.crypto.enc).
 */
public interface EncryptionProperties extends XMLStructure {
}
