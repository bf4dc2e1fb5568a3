package iaik.pki.store.revocation.dbcrl.util;

import iaik.x509.V3Extension;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.IssuingDistributionPoint;

import java.security.cert.CertificateException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * A CRL kept in the database: its row of the CRL table (see DBRevCrlTable).
 */
public class RevCertCRLDBEntry {

  protected int version_;
  protected Timestamp thisUpdate_;
  protected Timestamp nextUpdate_;
  protected Timestamp signatureVerificationDate_;
  protected X509Certificate issuerCertificate_;
  protected String fileName_;
  protected byte[] idp_;
  protected boolean signatureOk_;
  protected boolean unsupportedCriticalExtension_;

  /** @param row the current row of a SELECT of all columns in table order */
  public RevCertCRLDBEntry(ResultSet row) throws SQLException {
    // JDBC indexes start at 1, so index n reads table column n-1. Version is column 1, the
    // timestamps are 3 to 5, the issuer is 6, the file name is 7, the IDP is 9 and the flags are
    // 11 and 12.
    version_ = row.getInt(2);
    thisUpdate_ = row.getTimestamp(4);
    nextUpdate_ = row.getTimestamp(5);
    signatureVerificationDate_ = row.getTimestamp(6);
    byte[] issuer = row.getBytes(7);
    try {
      // A NULL column leaves the issuer null. Bytes that do not parse become an SQLException that
      // carries the cause.
      issuerCertificate_ = issuer == null ? null : new X509Certificate(issuer);
    } catch (CertificateException ex) {
      throw new SQLException("Cannot read the stored issuer certificate", ex);
    }
    fileName_ = row.getString(8);
    idp_ = row.getBytes(10);
    // getBoolean returns false for SQL NULL, so an unset bit reads as false.
    signatureOk_ = row.getBoolean(12);
    unsupportedCriticalExtension_ = row.getBoolean(13);
  }

  /** nextUpdate - thisUpdate in ms, -1 if there is no next update */
  public long getLifeCycleTime() {
    // For example, thisUpdate 1,000,000 ms and nextUpdate 87,400,000 ms give 86,400,000 ms. A set
    // nextUpdate needs a set thisUpdate.
    return nextUpdate_ == null ? -1 : nextUpdate_.getTime() - thisUpdate_.getTime();
  }

  public int getVersion() {
    return version_;
  }

  public Timestamp getThisUpdate() {
    return thisUpdate_;
  }

  public Timestamp getNextUpdate() {
    return nextUpdate_;
  }

  public Timestamp getSignatureVerificationDate() {
    return signatureVerificationDate_;
  }

  public X509Certificate getIssuerCertificate() {
    return issuerCertificate_;
  }

  public String getFileName() {
    return fileName_;
  }

  /** the CRL's IssuingDistributionPoint, null if it has none */
  public V3Extension getIssuingDistributionPoint() {
    try {
      // always critical (RFC 5280, 5.2.5)
      return idp_ == null ? null : V3Extension.create(IssuingDistributionPoint.oid.getID(), idp_, true);
    } catch (X509ExtensionInitException ex) {
      // A stored encoding that cannot be parsed is reported the same way as a missing extension.
      return null;
    }
  }

  public boolean isSignatureOk() {
    return signatureOk_;
  }

  public boolean getHasUnsupportedCriticalCrlExtension() {
    return unsupportedCriticalExtension_;
  }
}
