package iaik.xml.crypto.xades;

/** The xades:RefsOnlyTimeStampV2. */
public interface RefsOnlyTimeStampV2 extends XAdESTimeStamp {
}
