package javax.xml.crypto.enc;

/**
 * Stand-in for the JSR 106 data to be encrypted (the JDK lacks javax.xml.crypto.enc).
 */
public interface ToBeEncrypted {
}
