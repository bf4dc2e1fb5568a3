package iaik.xml.crypto.xades;

/** The xades:RefsOnlyTimeStamp. */
public interface RefsOnlyTimeStamp extends XAdESTimeStamp {
}
