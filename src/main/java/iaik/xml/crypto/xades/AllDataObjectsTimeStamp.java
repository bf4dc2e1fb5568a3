package iaik.xml.crypto.xades;

/** The xades:AllDataObjectsTimeStamp. */
public interface AllDataObjectsTimeStamp extends XAdESTimeStamp {
}
