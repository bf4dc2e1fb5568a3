package javax.xml.crypto.enc;

import javax.xml.crypto.XMLCryptoContext;

/**
 * Stand-in for the JSR 106 encryption context (the JDK lacks javax.xml.crypto.enc).
 */
public interface XMLEncryptContext extends XMLCryptoContext {
}
