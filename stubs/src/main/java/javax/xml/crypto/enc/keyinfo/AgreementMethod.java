package javax.xml.crypto.enc.keyinfo;

import javax.xml.crypto.XMLStructure;

/**
 * Stand-in for the JSR 106 xenc:AgreementMethod in a KeyInfo (the JDK lacks javax.xml.crypto.enc).
 */
public interface AgreementMethod extends XMLStructure {
}
