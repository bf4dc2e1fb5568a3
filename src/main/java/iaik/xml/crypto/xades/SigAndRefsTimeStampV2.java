package iaik.xml.crypto.xades;

/** The xades:SigAndRefsTimeStampV2. */
public interface SigAndRefsTimeStampV2 extends XAdESTimeStamp {
}
