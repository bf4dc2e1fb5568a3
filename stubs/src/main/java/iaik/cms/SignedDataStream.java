// Stand-in for the CMS library's SignedDataStream: parses SignedData with BouncyCastle's CMS
// classes. The content (encapsulated, or given by setInputStream) is read through the stream that
// getInputStream hands out; the stand-in keeps the bytes read and checks the signer infos on them.
package iaik.cms;

import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;

public class SignedDataStream {
  public static final int IMPLICIT = 1;
  public static final int EXPLICIT = 2;

  private final byte[] encoded_;
  private final CMSSignedData parsed_;
  final SecurityProvider provider_;
  private InputStream content_;
  private final ByteArrayOutputStream read_ = new ByteArrayOutputStream();
  // the SignedData with the content read, made by getSignerInfos
  CMSSignedData signedData_;

  public SignedDataStream(InputStream is, SecurityProvider securityProvider) throws IOException, CMSParsingException {
    encoded_ = is.readAllBytes();
    try {
      parsed_ = new CMSSignedData(encoded_);
    } catch (org.bouncycastle.cms.CMSException | RuntimeException e) {
      throw new CMSParsingException("No CMS SignedData: " + e.getMessage(), e);
    }
    provider_ = securityProvider;
    if (getMode() == IMPLICIT) {
      content_ = new ByteArrayInputStream((byte[])parsed_.getSignedContent().getContent());
    }
  }

  /** IMPLICIT if the content is encapsulated, EXPLICIT if it is given separately */
  public int getMode() {
    return parsed_.getSignedContent() == null ? EXPLICIT : IMPLICIT;
  }

  public void setInputStream(InputStream content) {
    content_ = content;
  }

  /** the content; what is read from it is kept for the signature checks */
  public InputStream getInputStream() {
    return new FilterInputStream(content_) {
      public int read() throws IOException {
        int b = super.read();
        if (b >= 0) {
          read_.write(b);
        }
        return b;
      }

      public int read(byte[] b, int off, int len) throws IOException {
        int n = super.read(b, off, len);
        if (n > 0) {
          read_.write(b, off, n);
        }
        return n;
      }
    };
  }

  /** the signer infos over the content; what was not read yet is read first */
  public SignerInfo[] getSignerInfos() {
    if (signedData_ == null) {
      try {
        if (content_ != null) {
          getInputStream().transferTo(OutputStream.nullOutputStream());
        }
      } catch (IOException e) {
        // the content stays as far as it was read, so its digest will not match
      }
      try {
        signedData_ = getMode() == IMPLICIT ? parsed_
          : new CMSSignedData(new CMSProcessableByteArray(read_.toByteArray()), encoded_);
      } catch (org.bouncycastle.cms.CMSException e) {
        throw new IllegalStateException(e);
      }
    }
    List infos = new ArrayList();
    for (Iterator it = signedData_.getSignerInfos().getSigners().iterator(); it.hasNext(); ) {
      infos.add(new SignerInfo(this, (SignerInformation)it.next()));
    }
    return (SignerInfo[])infos.toArray(new SignerInfo[infos.size()]);
  }

  /** the content as read; null before getSignerInfos */
  public byte[] getContent() {
    return signedData_ == null ? null : (byte[])signedData_.getSignedContent().getContent();
  }

  /** the certificates of the SignedData; ones the JDK can't parse are left out */
  public Certificate[] getCertificates() {
    List certs = new ArrayList();
    for (Iterator it = parsed_.getCertificates().getMatches(null).iterator(); it.hasNext(); ) {
      try {
        certs.add(new X509Certificate(((X509CertificateHolder)it.next()).getEncoded()));
      } catch (Exception e) {
        // not usable
      }
    }
    return (Certificate[])certs.toArray(new Certificate[certs.size()]);
  }

  /** the CRLs of the SignedData */
  public X509CRL[] getCRLs() {
    List crls = new ArrayList();
    for (Iterator it = parsed_.getCRLs().getMatches(null).iterator(); it.hasNext(); ) {
      try {
        crls.add(new X509CRL(((X509CRLHolder)it.next()).getEncoded()));
      } catch (Exception e) {
        // not usable
      }
    }
    return (X509CRL[])crls.toArray(new X509CRL[crls.size()]);
  }
}
