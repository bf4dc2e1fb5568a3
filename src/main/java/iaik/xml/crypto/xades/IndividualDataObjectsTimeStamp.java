package iaik.xml.crypto.xades;

/** The xades:IndividualDataObjectsTimeStamp. */
public interface IndividualDataObjectsTimeStamp extends XAdESTimeStamp {
}
