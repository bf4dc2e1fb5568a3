/*
 * Revocation source backed by a CRL database and the CRL files that the database records. The
 * constructor opens a RevCertDBStore from the parameters parsed out of dbUrl. init looks up the
 * certificate's revoked entry and its CRL, or else picks a CRL entry based on the certificate's
 * validity, and copies the entry's fields into the superclass. Most other methods read crlEntry
 * and therefore need a successful init first. The raw CRL is read from the file named in that
 * entry.
 */
package iaik.pki.store.revocation.j15;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;
import iaik.logging.TransactionId;
import iaik.logging.impl.TransactionIdImpl;
import iaik.pki.store.certstore.database.DBStoreException;
import iaik.pki.store.revocation.CRLRevocationSourceImpl;
import iaik.pki.store.revocation.DBCRLRevocationSource;
import iaik.pki.store.revocation.RevocationStoreException;
import iaik.pki.store.revocation.dbcrl.DBRevCertStoreParameters;
import iaik.pki.store.revocation.dbcrl.RevCertDBStore;
import iaik.pki.store.revocation.dbcrl.RevCertDBStoreFactory;
import iaik.pki.store.revocation.dbcrl.util.RevCertCRLDBEntry;
import iaik.pki.store.revocation.dbcrl.util.RevokedCertificateDBEntry;
import iaik.pki.utils.CertUtil;
import iaik.pki.utils.UtilsException;
import iaik.x509.V3Extension;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.IssuingDistributionPoint;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.PublicKey;
import java.sql.Timestamp;
import java.util.Date;

/**
 * Revocation source which reads crls from a file and the database.
 */
class DbCrlRevocationSource extends CRLRevocationSourceImpl implements DBCRLRevocationSource {

    /**
     * Stays null if the factory failed; init then throws instead of using it.
     */
    private RevCertDBStore dbStore = null;

    /**
     * Set by init: the CRL that lists the certificate, or the CRL chosen by date.
     */
    private RevCertCRLDBEntry crlEntry;
    /**
     * Null after init when the certificate is not listed as revoked in the database.
     */
    private RevokedCertificateDBEntry revokedEntry;

    private TransactionId transactionId = new TransactionIdImpl("pki");

    /**
     * A DBStoreException is only logged here, so construction succeeds and the failure surfaces at
     * init.
     */
    DbCrlRevocationSource(String dbUrl) {
        super("crldb", dbUrl);
        DBRevCertStoreParameters p = new DBRevCertStoreParameters(dbUrl);
        try {
            dbStore = RevCertDBStoreFactory.getInstance(p.getJDBCUrl(),
                    p.getDBTables(), transactionId);
        } catch (DBStoreException e) {
            log_.error(transactionId, "could not instantiate database crl revocation source ", e
                    .getCause());
        }
    }

    public void init(String type, Date validationDate, X509Certificate x509Cert, Name issuerName)
            throws RevocationStoreException {
        log_.debug(transactionId, "initializing revocation source from DB.", null);
        if (dbStore == null) {
            throw new RevocationStoreException("no database store for " + getUri(), null, ":3");
        }
        try {
            // The revoked-entry lookup below always uses the certificate's issuer DN, while the
            // CRL-by-date lookups use this possibly caller-supplied issuerName.
            if (issuerName == null) {
                issuerName = (Name) x509Cert.getIssuerDN();
            }
            //get the entry for a revoked certificate
            revokedEntry = dbStore.getRevokedCertificateEntry(x509Cert.getSerialNumber(), x509Cert
                    .getIssuerDN().getName(), transactionId);
            if (revokedEntry != null) {
                // A listed certificate fixes the CRL through the identity hash stored in its
                // revoked entry.
                crlEntry = dbStore
                        .getCLREntry(revokedEntry.getCRLIdentityHash(), transactionId);
            } else {
                // cert was not found -> use a crl from the database
                // depending on the validity of the certificate.
                int validity = CertUtil.checkValidity(x509Cert, validationDate, transactionId);
                // A result of 0 selects the most recent CRL of this type for the issuer. A result
                // of -1 searches a time interval. Any other result only logs, and the init fails
                // below.
                if (validity == 0) {
                    crlEntry = dbStore.getMostRecentCRL(type, issuerName.getName(), transactionId);
                } else if (validity == -1) {
                    // look for the newest crl between the validation date
                    // and the end of the certificate's validity

                    //TODO is this ok?
                    Date notAfter = x509Cert.getNotAfter();
                    //also add LifeCycleTime, that of the issuer's newest CRL
                    RevCertCRLDBEntry newest = dbStore.getMostRecentCRL(type, issuerName.getName(), transactionId);
                    // Widens the search window by the lifetime of the issuer's newest CRL, or by 0
                    // if there is none. For example, with notAfter at T and a newest CRL that
                    // lives 7 days, the window is [validationDate, T + 7 days].
                    long updateMargin = newest == null ? 0 : newest.getLifeCycleTime();
                    
                    crlEntry = dbStore
                            .getNewestCRLInTimeInterval(new Timestamp(validationDate.getTime()),
                                    new Timestamp(notAfter.getTime() + updateMargin), 
                                    issuerName.getName(), type, transactionId);
                } else {
                    crlEntry = null;
                    logNotYetValid();
                }
            }
            // Every path that finds no CRL ends here, and the DBStoreException is rewrapped below
            // as a RevocationStoreException with code ":1".
            if (crlEntry == null) {
                // no crl in the database, so create an exception.
                throw new DBStoreException("problem initializing, no entry found in database", null, ":0");
            }
        } catch (DBStoreException e) {
            log_.error(transactionId, "error while initializing revocation source from DB.", e.getCause());
            throw new RevocationStoreException("error while initializing revocation source from DB.", e.getCause(), ":1");
        } catch (UtilsException e) {
            log_.error(transactionId, "error while initializing revocation source from DB.", e.getCause());
            throw new RevocationStoreException("error while initializing revocation source from DB.", e.getCause(), ":2");
        }
        // Copies the Timestamps into plain Dates so the superclass does not share objects with the
        // entry. nextUpdate and the signature check date may be missing.
        nextUpdate_ = crlEntry.getNextUpdate() == null ? null : new Date(crlEntry.getNextUpdate().getTime());
        thisUpdate_ = new Date(crlEntry.getThisUpdate().getTime());
        if (nextUpdate_ == null) {
            // -1 marks an unknown lifetime when the CRL has no nextUpdate.
            lifeCycleTime_ = -1l;
        } else {
            // Example: a thisUpdate at day 0 and a nextUpdate at day 7 give 604800000 ms.
            lifeCycleTime_ = nextUpdate_.getTime() -  thisUpdate_.getTime();
        }
        log_.debug(transactionId, "calculated lifeCycleTime for crl, lifeCycleTime " + this.lifeCycleTime_,
                null);
        issuerCert_ = crlEntry.getIssuerCertificate();
        // Overwrites any issuer name given to init with the subject of the stored issuer
        // certificate.
        issuerName_ = (Name) issuerCert_.getSubjectDN();
        version_ = crlEntry.getVersion();
        signatureVerificationDate_ = crlEntry.getSignatureVerificationDate() == null ? null
                : new Date(crlEntry.getSignatureVerificationDate().getTime());
    }

    private void logNotYetValid() {
        log_.debug(transactionId, "trying to verify cert in the future.", null);
    }

    /**
     * Only IssuingDistributionPoint is kept in the database; every other OID throws.
     */
    public V3Extension getExtension(ObjectID extensionOid) throws RevocationStoreException {
        if (extensionOid.equals(IssuingDistributionPoint.oid)) {
            return crlEntry.getIssuingDistributionPoint();
        }
        throw new RevocationStoreException(
                extensionOid.toString()
                        + " extension is not available, only IssuingDistributionPoint is in DB ",
                null, ":1");
    }

    /**
     * The public key is not checked. Verification passes only if signCert equals the stored issuer
     * certificate and the database recorded a good signature.
     */
    public void verify(PublicKey pk, X509Certificate signCert) throws RevocationStoreException {
        // this implementation assumed, that the public key
        // and/or cert used to verify the entries in the DB was the crlissuerCert
        if (!signCert.equals(crlEntry.getIssuerCertificate()) || !crlEntry.isSignatureOk()) {
            throw new RevocationStoreException("could not verify the signature of the crl with this issuer certificate",
            		null, ":2");
        }
    }

    /**
     * Returns null instead of throwing when the recorded file is missing; callers must check for
     * it.
     */
    public InputStream getCRL() {
        File crlFile = new File(crlEntry.getFileName());
        FileInputStream is = null;
        try {
            is = new FileInputStream(crlFile);
        } catch (FileNotFoundException e) {
            log_.error(transactionId,
                    "error while opening CRL file with filename taken from DB (file not found).",
                    e.getCause());
        }
        return is;
    }

    /**
     * Reads exactly the number of bytes the file length reports, looping because a read may return
     * fewer. If the file ends early, the loop stops and the rest of the array stays zero.
     */
    @Override
    public byte[] toByteArray() throws RevocationStoreException {
        File crlFile = new File(crlEntry.getFileName());
        FileInputStream is = null;
        try {
            is = new FileInputStream(crlFile);
        } catch (FileNotFoundException e) {
            log_.error(transactionId,
                    "error while opening CRL file with filename taken from DB (file not found).",
                    e.getCause());
            throw new RevocationStoreException("CRL file " + crlFile + " not found", e, ":4");
        }
        int len = (int) crlFile.length();
        byte[] tmp = new byte[len];
        try {
            int bytesRead = 0;
            while (bytesRead < len) {
                int count = is.read(tmp, bytesRead, len - bytesRead);
                if (count < 0) {
                    break;
                }
                bytesRead += count;
            }
        } catch (IOException e) {
            log_.error(transactionId,
                    "error while reading CRL file with filename taken from DB.", e.getCause());
            throw new RevocationStoreException("cannot read CRL file " + crlFile, e, ":5");
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                log_.error(transactionId,
                        "error closing file stream after reading CRL file with filename taken from DB.",
                        e.getCause());
            }
        }
        return tmp;
    }

    /**
     * Intentionally empty: CRL data comes from the database and the recorded file, not from a
     * stream.
     */
    @Override
    public void readFrom(InputStream is, TransactionId t) throws RevocationStoreException {
        // not used for DB stores
    }

    public boolean hasUnsupportedCriticalExtensions() {
        return crlEntry.getHasUnsupportedCriticalCrlExtension();
    }

    /**
     * Returns false both when the database removes nothing and when it throws.
     */
    public boolean removeRevokedCertificateEntry(BigInteger serialNumber, String issuerName) {
        try {
            return dbStore.removeRevocedCertificatEntry(serialNumber, issuerName, transactionId);
        } catch (DBStoreException e) {
            log_.error(transactionId, "error removing revoked certificate entry from DB.", e
                    .getCause());
        }
        return false;
    }

    public X509Certificate getIssuerCert() {
        return crlEntry.getIssuerCertificate();
    }

    /**
     * The argument is ignored; the result is the revoked entry that init found for its own
     * certificate.
     */
    public RevokedCertificateDBEntry containsCertificate(X509Certificate cert) {
        return revokedEntry;
    }

    /**
     * Adds only a type check to the superclass comparison.
     */
    @Override
    public boolean equals(Object object) {
        if(! super.equals(object)){
            return false;
        }
        if(! (object instanceof DbCrlRevocationSource)){
            return false;
        }
        
        //CRLRevocationSourceImpl equals checks everything else
        return true;
    }

}
