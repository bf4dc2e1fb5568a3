// Stand-in for the PDF library's CMS/CAdES signature of a PDF signature: a SignedDataStream of the
// CMS stand-in whose content is the signed octets of the PDF (or, for adbe.pkcs7.sha1, their
// encapsulated SHA-1 hash).
package iaik.pdf.cmscades;

import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;

public class CadesSignature {
  private final SignedDataStream signedData_;

  public CadesSignature(SignedDataStream signedData) {
    signedData_ = signedData;
  }

  public SignedDataStream getSignedDataObject() {
    return signedData_;
  }

  /** a CmsCadesException if there is none */
  public SignerInfo[] getSignerInfos() throws CmsCadesException {
    SignerInfo[] infos = signedData_.getSignerInfos();
    if (infos.length == 0) {
      throw new CmsCadesException("No signer info in the signature", null);
    }
    return infos;
  }
}
