package iaik.xml.crypto.xades;

/** The xadesv141:ArchiveTimeStamp: a time-stamp over the signature and its validation data. */
public interface ArchiveTimeStamp extends XAdESTimeStamp {
}
