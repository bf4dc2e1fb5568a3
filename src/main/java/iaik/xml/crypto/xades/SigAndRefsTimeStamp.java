package iaik.xml.crypto.xades;

/** The xades:SigAndRefsTimeStamp. */
public interface SigAndRefsTimeStamp extends XAdESTimeStamp {
}
