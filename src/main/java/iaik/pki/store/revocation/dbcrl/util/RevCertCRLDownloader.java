/*
 * Fetches a CRL for a given issuer into a temporary file, checks its signature and then streams it
 * into the RevCertDBStore. downloadCRLAndAddToDB tries the configured URL first and then each
 * additional URL until one download succeeds. addCRLToDB flushes the store's entry cache, finds a
 * certificate whose public key verifies the CRL, and parses the file again through an
 * X509CRLStreamToDB with a DBEntrysCRLListener. The issuer search tries the caller's certificate
 * first and then certificates from the PKIFactory certificate finder that have the same subject
 * name; each candidate costs a full parse of the file.
 */
package iaik.pki.store.revocation.dbcrl.util;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.PKIException;
import iaik.pki.PKIFactory;
import iaik.pki.ldap.Handler;
import iaik.pki.revocation.dbcrl.config.DBCrlConfigEntry;
import iaik.pki.revocation.dbcrl.crl.DBEntrysCRLListener;
import iaik.pki.revocation.dbcrl.crl.X509CRLStreamToDB;
import iaik.pki.store.certstore.selector.X509CertSelector;
import iaik.pki.store.revocation.dbcrl.RevCertDBStore;
import iaik.x509.X509Certificate;
import iaik.x509.stream.RevokedCertificatesCRLListener;
import iaik.x509.stream.X509CRLStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.CRLException;

public class RevCertCRLDownloader {

    protected static Log log_ = LogFactory.getLog("pki");

    /**
     * Target of all database writes; its cache is flushed before every import.
     */
    private final RevCertDBStore store;

    private final TransactionId transactionId;

    private String tempDir;
    /**
     * Milliseconds used for both the connect timeout and the read timeout, so 60000 allows 60 s
     * for each. It is static and mutable, so a change affects every instance at its next download.
     */
    public static int DOWNLOAD_TIMEOUT = 60000;
    
    public RevCertCRLDownloader(RevCertDBStore store, String tempDir, TransactionId transactionId) {
        this.store = store;
        this.tempDir = tempDir;
        this.transactionId = transactionId;
    }

    public void downloadCRLAndAddToDB(DBCrlConfigEntry config, X509Certificate issuerCert) throws CRLException, IOException{

        log_.debug(transactionId, "download and add CRL to DB.", null);
        File tmpFile = null;
        // Only an IOException from the primary URL switches to the fallback URLs; any other
        // exception leaves this method at once.
        boolean downloadException = false;
        try {
            tmpFile = downloadToTempFile(config.getUrl(), issuerCert);
        } catch (IOException e) {
            downloadException = true;
        }
        if (downloadException) {
            String[] additionalCRLSources = config.getAdditionalUrls();
            // A null or empty fallback list after a failed primary download falls through with
            // tmpFile still null, which ends in the CRLException below.
            if (additionalCRLSources != null && additionalCRLSources.length > 0) {
                for (String additionalSource : config.getAdditionalUrls()) {
                    try {
                        // URLs are tried in configured order. A failure is skipped without
                        // logging, and the first file that downloads wins.
                        tmpFile = downloadToTempFile(additionalSource, issuerCert);
                    } catch (IOException e) {
                        continue;
                    }
                    if (tmpFile != null) {
                        break;
                    }
                }
            }
        }

        if (tmpFile != null) {
            log_.debug(transactionId, "written CRL to tmp file.", null);
            // The configured primary URL is recorded as the source even when the file came from
            // one of the additional URLs.
            addCRLToDB(tmpFile, config.getUrl(), tempDir, issuerCert);
        } else {
            log_.error(transactionId, "unable to download CRL from ANY of the given distribution points",
                    null);
            throw new CRLException("unable to download CRL from ANY of the given distribution points");
        }
    }

    /**
     * Returns a non-null temp file whenever no exception escapes. Any I/O failure, including a
     * missing tempDir, reaches the caller as an IOException.
     */
    private File downloadToTempFile(String urlStr, X509Certificate certificate) throws IOException {
        BufferedInputStream in = null;
        File tmpFile = null;
        try{
            
            URL url = null;
            // the JDK has no handler for ldap urls
            url = urlStr.toLowerCase().startsWith("ldap://") ? new URL((URL)null, urlStr, new Handler()) : new URL(urlStr);
            URLConnection urlcon = url.openConnection();
            urlcon.setConnectTimeout(DOWNLOAD_TIMEOUT);
            urlcon.setReadTimeout(DOWNLOAD_TIMEOUT);
            
            in = new BufferedInputStream(urlcon.getInputStream());
            // The file is created in tempDir with the prefix "tmpCRL" and the suffix ".crl". It
            // stays there after a successful import because its path is handed to the DB listener.
            tmpFile = File.createTempFile("tmpCRL", ".crl", new File(tempDir));

            FileOutputStream fo = new FileOutputStream(tmpFile);
            // copyStream closes both streams. The finally block below covers failures that happen
            // before this point; a copy that breaks off removes its file.
            try {
                copyStream(in, fo);
            } catch (IOException e) {
                // Deleting a partial file keeps a truncated CRL from being left behind.
                tmpFile.delete();
                throw e;
            }

        }finally{
            // Covers a failure before copyStream runs, such as openConnection or createTempFile.
            // After a copy the stream is already closed, and closing it again has no effect.
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                // ignore
            }
        }
        return tmpFile;
    }

    /**
     * Runs the steps in a fixed order: flush the cache, find a verifying issuer, then parse into
     * the DB. An unverifiable CRL deletes the temp file and never reaches the database.
     */
    private void addCRLToDB(File tmpFile, String source, String directory, X509Certificate possibleIssuer) throws CRLException,
            IOException {

        log_.debug(transactionId, "flush DBStore entry cache, to avoid false answers from cache.", null);
        store.flushDBCache();

        log_.debug(transactionId, "add CRL from tmp file to DB.", null);
        X509Certificate issuerCertificate = findIssuerCertificate(possibleIssuer, tmpFile);
        if (issuerCertificate == null) {
            log_.error(transactionId, "could NOT verify CRL with given issuer certificate, as well as any other cert in store", null);
            tmpFile.delete();
            throw new CRLException("could NOT verify CRL with given issuer certificate, as well as any other cert in store");
        }

        DBEntrysCRLListener listener = new DBEntrysCRLListener(issuerCertificate, store, source, tmpFile, directory, transactionId);
        X509CRLStreamToDB stream = new X509CRLStreamToDB(listener);

        FileInputStream is = null;
        try {
            is = new FileInputStream(tmpFile);
            // The listener receives the verified issuer, the source URL, the file and the
            // directory, and it handles each CRL entry during this parse.
            stream.parse(is);
        } catch (IOException e) {
            log_.error(transactionId, "problems parsing CRL file from tmp file.", e.getCause());
            throw e;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    log_.error(transactionId, "could not close tmp file.", e.getCause());
                    throw e;
                }
            }
        }

    }

    /**
     * Copies in chunks of up to 65535 bytes until read returns -1, then closes both streams even
     * when the copy fails.
     */
    private void copyStream(InputStream in, FileOutputStream fo) throws IOException {

        try {
            byte[] buffer = new byte[65535];
            int length;
            while ((length = in.read(buffer)) != -1) {
                fo.write(buffer, 0, length);
            }
        } catch (IOException e) {
            throw e;
        } finally {
            if (in != null) {
                in.close();
            }
            if (fo != null) {
                fo.close();
            }
        }
    }

    /**
     * Returns the first certificate whose key verifies the CRL, or null when none does or when the
     * certificate finder throws a PKIException.
     */
    private X509Certificate findIssuerCertificate(X509Certificate possibleIssuer, File tmpFile) {
        X509CertSelector issuerCertSelector = new X509CertSelector();

        try {
            // try the given issuer certificate first
            log_.debug(transactionId, "check if CRL can be verified by given issuer certificate", null);
            X509Certificate retCert = verifyCRLWithCertificate(possibleIssuer, tmpFile);
            if (retCert != null) {
                log_.debug(transactionId, " CRL can be verified by given issuer certificate", null);
                return retCert;
            }
            log_.debug(transactionId,
                    "CRL can NOT be verified with given issuer certificate, searching for other certificates in store", null);

            // Candidates are selected only by the subject name of the given certificate, so they
            // can be other certificates with the same name but a different key.
            issuerCertSelector.setSubjectDN(possibleIssuer.getSubjectDN().getName());

            X509Certificate[] possibleIssuerArr;
            possibleIssuerArr = PKIFactory.getInstance().getCertificateFinder().getCertificates(
                    issuerCertSelector, transactionId);
            for (X509Certificate actualPossibleIssuer : possibleIssuerArr) {
                retCert = verifyCRLWithCertificate(actualPossibleIssuer, tmpFile);
                if (retCert != null) {
                    break;
                }
            }
            // Stays null when the finder returns no certificates or none of them verifies.
            return retCert;
        } catch (PKIException e) {
            log_.error(transactionId, "problems searching the certstore for certificates.", e.getCause());
        }

        return null;
    }

    /**
     * Parses the whole file with the candidate's public key and an empty certificate array, and
     * relies only on the listener's isVerified flag. Any parse or CRL error counts as "not
     * verified" and yields null.
     */
    private X509Certificate verifyCRLWithCertificate(X509Certificate possibleIssuer, File tmpFile) {

        RevokedCertificatesCRLListener listener = new RevokedCertificatesCRLListener(new X509Certificate[0],
                possibleIssuer.getPublicKey());
        X509CRLStream stream = new X509CRLStream(listener);

        FileInputStream is = null;
        try {
            is = new FileInputStream(tmpFile);
            stream.parse(is);
        } catch (IOException e) {
            log_.error(transactionId, "problems parsing CRL file from tmp file.", e.getCause());
            return null;
        } catch (CRLException e) {
            log_.error(transactionId, "problems parsing CRL file from tmp file.", e.getCause());
            return null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    log_.error(transactionId, "could not close tmp CRL file.", e.getCause());
                }
            }
        }
        if (listener.isVerified()) {
            return possibleIssuer;
        }
        return null;
    }

}
