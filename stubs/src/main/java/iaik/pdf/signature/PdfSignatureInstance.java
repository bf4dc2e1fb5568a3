// Stand-in for the PDF library's signature instance: loads a PDF with PDFBox and hands out its
// signatures (document time-stamps, which /Type /DocTimeStamp or SubFilter ETSI.RFC3161 mark, and
// approval signatures, in the document's order) and its document security store (DSS).
package iaik.pdf.signature;

import iaik.pdf.parameters.PadesLTVParameters;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.ocsp.OCSPResponse;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;

public class PdfSignatureInstance {
  static final COSName DSS = COSName.getPDFName("DSS");

  private byte[] pdf_;
  private PDDocument document_;

  PdfSignatureInstance() {
  }

  public void initVerify(String fileName, char[] password) throws IOException {
    load(Files.readAllBytes(Paths.get(fileName)), password);
  }

  public void initVerify(InputStream pdf, char[] password) throws IOException {
    load(pdf.readAllBytes(), password);
  }

  private void load(byte[] pdf, char[] password) throws IOException {
    document_ = Loader.loadPDF(pdf, password == null ? "" : new String(password));
    pdf_ = pdf;
  }

  public PdfSignatureDetails[] getSignatures() throws PdfSignatureException, IOException {
    if (document_ == null) {
      throw new PdfSignatureException("No document: call initVerify first", null);
    }
    List signatures = new ArrayList();
    for (Iterator it = document_.getSignatureDictionaries().iterator(); it.hasNext(); ) {
      PDSignature s = (PDSignature)it.next();
      signatures.add(COSName.DOC_TIME_STAMP.equals(s.getCOSObject().getCOSName(COSName.TYPE))
        || "ETSI.RFC3161".equals(s.getSubFilter()) ? new DocumentTimestamp(s, pdf_) : new ApprovalSignature(s, pdf_));
    }
    return (PdfSignatureDetails[])signatures.toArray(new PdfSignatureDetails[signatures.size()]);
  }

  /** the Certs, CRLs and OCSPs streams of the DSS; null if the document has no DSS */
  public PadesLTVParameters getDocumentSecurityStore() throws PdfSignatureException, IOException {
    COSDictionary dss = document_.getDocumentCatalog().getCOSObject().getCOSDictionary(DSS);
    if (dss == null) {
      return null;
    }
    List certs = streams(dss, "Certs");
    List crls = streams(dss, "CRLs");
    List ocsps = streams(dss, "OCSPs");
    try {
      for (int i = 0; i < certs.size(); i++) {
        certs.set(i, new X509Certificate((byte[])certs.get(i)));
      }
      for (int i = 0; i < crls.size(); i++) {
        crls.set(i, new X509CRL((byte[])crls.get(i)));
      }
      for (int i = 0; i < ocsps.size(); i++) {
        ocsps.set(i, new OCSPResponse((byte[])ocsps.get(i)));
      }
    } catch (Exception e) {
      throw new PdfSignatureException("Bad DSS entry: " + e.getMessage(), e);
    }
    return new PadesLTVParameters((X509Certificate[])certs.toArray(new X509Certificate[certs.size()]),
      (X509CRL[])crls.toArray(new X509CRL[crls.size()]), (OCSPResponse[])ocsps.toArray(new OCSPResponse[ocsps.size()]));
  }

  /** the decoded streams of the DSS array */
  private static List streams(COSDictionary dss, String key) throws PdfSignatureException, IOException {
    List streams = new ArrayList();
    COSArray array = dss.getCOSArray(COSName.getPDFName(key));
    for (int i = 0; array != null && i < array.size(); i++) {
      COSBase stream = array.getObject(i);
      if (!(stream instanceof COSStream)) {
        throw new PdfSignatureException("DSS " + key + " entry is no stream", null);
      }
      try (InputStream in = ((COSStream)stream).createInputStream()) {
        streams.add(in.readAllBytes());
      }
    }
    return streams;
  }

  public void closeDocument() {
    try {
      if (document_ != null) {
        document_.close();
      }
    } catch (IOException e) {
      // nothing left to release
    }
  }
}
