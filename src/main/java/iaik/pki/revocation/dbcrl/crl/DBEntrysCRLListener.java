/*
 * Receives the callbacks of a streaming CRL parse and mirrors them into the revocation database.
 * headerParsed must run first: it computes the CRL id hash and issuer name that later calls key
 * their rows on, and it adds the CRL row. entryParsed adds and counts one row per revoked
 * certificate. crlParsed moves the temporary CRL file to its final name and completes the row with
 * the count and extension data. Database and file failures caught here are rethrown as
 * CRLException.
 */
package iaik.pki.revocation.dbcrl.crl;

import iaik.asn1.structures.Name;
import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.store.certstore.database.DBStoreException;
import iaik.pki.store.revocation.dbcrl.RevCertDBStore;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.IssuingDistributionPoint;
import iaik.x509.stream.CRLListener;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.CRLException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509CRLEntry;
import java.util.Date;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.util.encoders.Hex;

/**
 * Writes a streamed CRL into the database: its row when the header is read, one row per revoked
 * certificate, and at the end the CRL file (moved into the directory under its crlidhash) and the
 * rest of its row. The issuer is the one whose key RevCertCRLDownloader verified the CRL with
 * before the import, so the signature is recorded as good.
 */
public class DBEntrysCRLListener implements CRLListener {

  protected static Log log_ = LogFactory.getLog("pki");

  protected X509Certificate issuer_;
  protected RevCertDBStore store_;
  protected String sourceUrl_;
  protected File tmpFile_;
  protected String directory_;
  protected TransactionId transId_;

  protected String crlIdHash_;
  protected String issuerName_;
  protected int entries_;

  public DBEntrysCRLListener(X509Certificate issuer, RevCertDBStore store, String sourceUrl, File tmpFile,
      String directory, TransactionId transId) {
    issuer_ = issuer;
    store_ = store;
    sourceUrl_ = sourceUrl;
    tmpFile_ = tmpFile;
    directory_ = directory;
    transId_ = transId;
  }

  public void headerParsed(X509CRL crl) throws CRLException {
    try {
      // SHA-256 in lowercase hex, 64 characters; it names both the CRL row and the final file.
      crlIdHash_ = Hex.toHexString(MessageDigest.getInstance("SHA-256").digest(crl.getEncoded()));
      issuerName_ = ((Name)crl.getIssuerDN()).getName();
      String type = crl.getExtensionValue("2.5.29.27") == null ? "crl" : "deltacrl";
      store_.addCRL(issuerName_, crl.getVersion(), type, crl.getThisUpdate(), crl.getNextUpdate(), crlIdHash_, transId_);
    } catch (GeneralSecurityException | DBStoreException ex) {
      throw new CRLException("Cannot store CRL of " + crl.getIssuerDN() + ": " + ex.getMessage(), ex);
    }
  }

  public void entryParsed(X509CRLEntry entry) throws CRLException {
    // CRLReason ordinals match the RFC 5280 codes, e.g. KEY_COMPROMISE is 1; an entry without a
    // reason is stored as 0, the same as unspecified.
    int reason = entry.getRevocationReason() == null ? 0 : entry.getRevocationReason().ordinal();
    try {
      store_.addRevokedCertificate(entry.getSerialNumber(), issuerName_, entry.getRevocationDate(), reason,
        entry.hasUnsupportedCriticalExtension(), crlIdHash_, transId_);
    } catch (DBStoreException ex) {
      throw new CRLException("Cannot store revoked certificate " + entry.getSerialNumber() + ": " + ex.getMessage(), ex);
    }
    // Counted only after the row is stored, so the total written in crlParsed matches the rows
    // added.
    entries_++;
  }

  public void crlParsed(X509CRL crl) throws CRLException {
    File file = new File(directory_, crlIdHash_ + ".crl");
    try {
      // Replaces an existing file with the same hash, so importing the same CRL again overwrites
      // it rather than failing.
      Files.move(tmpFile_.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
      store_.updateCRL(crlIdHash_, new Date(), issuer_.getEncoded(), file.getAbsolutePath(),
        octets(crl.getExtensionValue(IssuingDistributionPoint.oid.getID())), sourceUrl_, true,
        crl.hasUnsupportedCriticalExtension(), entries_, octets(crl.getExtensionValue("2.5.29.20")), transId_);
    } catch (IOException | CertificateEncodingException | DBStoreException ex) {
      throw new CRLException("Cannot store CRL of " + issuerName_ + ": " + ex.getMessage(), ex);
    }
    log_.info(transId_, "Stored CRL of " + issuerName_ + " with " + entries_ + " entries as " + file, null);
  }

  /** the content of an extension value, null if there is none */
  protected static byte[] octets(byte[] extensionValue) {
    // getExtensionValue returns the value wrapped in a DER OCTET STRING; this strips that wrapper
    // and leaves the extension's own encoding.
    return extensionValue == null ? null : ASN1OctetString.getInstance(extensionValue).getOctets();
  }
}
