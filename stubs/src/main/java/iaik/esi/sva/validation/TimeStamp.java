// Stand-in for the AdES validation library's time-stamp: a BouncyCastle time-stamp token with the
// octets its message imprint must be the hash of.
package iaik.esi.sva.validation;

import iaik.x509.X509Certificate;

import java.security.MessageDigest;
import java.security.Provider;
import java.util.Arrays;
import java.util.Iterator;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.tsp.TimeStampToken;

public class TimeStamp {
  private static final Provider BC = new BouncyCastleProvider();

  private final TimeStampToken token_;
  private final byte[] covered_;

  public TimeStamp(TimeStampToken token, byte[] covered) {
    token_ = token;
    covered_ = covered;
  }

  public TimeStampToken getToken() {
    return token_;
  }

  /** if the message imprint is the hash of the covered octets */
  public boolean imprintMatches() {
    try {
      MessageDigest md = MessageDigest.getInstance(token_.getTimeStampInfo().getMessageImprintAlgOID().getId(), BC);
      return Arrays.equals(md.digest(covered_), token_.getTimeStampInfo().getMessageImprintDigest());
    } catch (Exception e) {
      return false;
    }
  }

  /** the token's certificate that its signer id names, null if it carries none */
  public X509Certificate getTSACertificate() {
    Iterator it = token_.getCertificates().getMatches(token_.getSID()).iterator();
    try {
      return it.hasNext() ? new X509Certificate(((X509CertificateHolder)it.next()).getEncoded()) : null;
    } catch (Exception e) {
      return null;
    }
  }

  /** if the token's signature verifies with its TSA certificate */
  public boolean verify() {
    try {
      token_.validate(new JcaSimpleSignerInfoVerifierBuilder().setProvider(BC).build(getTSACertificate()));
      return true;
    } catch (Exception e) {
      return false;
    }
  }
}
