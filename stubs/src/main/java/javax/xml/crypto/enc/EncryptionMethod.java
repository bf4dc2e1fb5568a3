package javax.xml.crypto.enc;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.XMLStructure;

/**
 * Stand-in for the JSR 106 xenc:EncryptionMethod (the JDK lacks javax.xml.crypto.enc).
 */
public interface EncryptionMethod extends AlgorithmMethod, XMLStructure {
}
