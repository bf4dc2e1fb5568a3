/*
 * Pairs an issuer distinguished name with a certificate serial number. X509DataImpl writes the
 * pair as X509IssuerName and X509SerialNumber children and builds one when reading them.
 */
package iaik.xml.crypto.dsig.keyinfo;

import java.math.BigInteger;

import javax.xml.crypto.dsig.keyinfo.X509IssuerSerial;

/**
 * A ds:X509IssuerSerial entry of an X509Data, which writes and reads its element.
 */
public class X509IssuerSerialImpl implements X509IssuerSerial {

  protected String issuerName_;

  protected BigInteger serialNumber_;

  public X509IssuerSerialImpl(String issuerName, BigInteger serialNumber) {
    // Both values are required, because X509DataImpl calls getIssuerName and
    // getSerialNumber().toString() when marshalling.
    if (issuerName == null || serialNumber == null) {
      throw new NullPointerException("Issuer name and serial number must not be null.");
    }
    issuerName_ = issuerName;
    serialNumber_ = serialNumber;
  }

  public String getIssuerName() {
    return issuerName_;
  }

  public BigInteger getSerialNumber() {
    return serialNumber_;
  }

  public boolean isFeatureSupported(String feature) {
    if (feature == null) throw new NullPointerException("Argument 'feature' must not be null.");
    // No feature is supported, so any non-null name gives false.
    return false;
  }
}
