package iaik.xml.crypto.xades;

/** The xades:SignatureTimeStamp: a time-stamp over the ds:SignatureValue. */
public interface SignatureTimeStamp extends XAdESTimeStamp {
}
