package iaik.pki.store.revocation.j15;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.ldap.Handler;
import iaik.pki.store.revocation.RevocationInfoRetriever;
import iaik.pki.store.revocation.RevocationSource;
import iaik.pki.store.revocation.RevocationStoreException;
import iaik.pki.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Date;

/**
 * RevocationInfoRetriever implementation that downloads CRLs from URIs.
 */
public class CRLRetriever implements RevocationInfoRetriever {

    /** Logger for logging of errors/warnings etc. */
    protected static Log log_ = LogFactory.getLog("pki");
    
    /**
     * timeout for establishing the connection
     * when downloading CRLs. In msec.
     */
    protected int connectTimeout_ = 60000;

    /**
     * timeout for reading the revocation info
     * from the server when downloading CRLs.
     * In msec.
     */
    protected int readTimeout_ = 60000;

    /**
     * Only sources of type "crl" are accepted. The body goes to readFrom, and the download time is
     * set only if readFrom returns normally. Timeouts are reported with ":3"; every other failure
     * is wrapped with its cause and ":4".
     */
    public void update(RevocationSource revSource, Collection certificates, TransactionId t)
            throws RevocationStoreException {
        if (revSource == null) {
            throw new NullPointerException("RevocationSource parameter mustn't be null");
        }

        if(! revSource.getType().equals("crl") ){
            throw new RevocationStoreException(revSource.getType() + " not supported",
                    null, this.getClass().getName() + ":1");
        }
        InputStream is = null;
        String uri = revSource.getUri();
        try {
            URL url = null;
            log_.info(t, "Downloading crl from \"" + uri + "\".", null);
            //create the url without handler,
            //so that the registered handler is looked up
            try{
                url = new URL(uri);
            }catch(MalformedURLException e){
                //maybe no handler for ldap is registered - take our own handler
                log_.info(t, "No ldap handler registered, trying iaik version explicitely", null);
                if(uri.toLowerCase().startsWith("ldap://")){
                    url = new URL((URL)null,uri,new Handler());
                }
            }
            if (url == null) {
                throw new RevocationStoreException("Cannot resolve url \"" + uri + "\"" + " for downloading crl.", null, this.getClass().getName() + ":2");
            }
            URLConnection urlcon = Utils.openURLConnection(uri, url);
            // Both timeouts must be set before getInputStream, which opens the connection. A value
            // of 0 means URLConnection waits without limit.
            urlcon.setConnectTimeout(connectTimeout_);
            urlcon.setReadTimeout(readTimeout_);
            is = urlcon.getInputStream();
            // update the RevocationInfo from the stream is.
            revSource.readFrom(is, t);
            revSource.setDownloadTime(new Date(System.currentTimeMillis()));
        } catch (SocketTimeoutException e) {
            // timeout has expired
            log_.info(t, "Timeout when trying to download crl from \"" + uri + "\".", null);
            throw new RevocationStoreException("Timeout when trying to download crl from \"" + uri + "\": " + e.getMessage() + ".", null, this.getClass().getName() + ":3");
        } catch (Throwable e) {
            // Catching Throwable also rewraps exceptions from readFrom, including
            // RevocationStoreException, under ":4".
            log_.warn(t, "Cannot retrieve crl: " + e.getMessage(), null);
            throw new RevocationStoreException("Cannot retrieve crl from \"" + uri + "\".", e, this.getClass().getName() + ":4");
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                // ignore
            }
        }
    } // update()
    
    /**
     * Sets the connect timeout for downloading crls.
     * 
     * @param millis
     *            timeout value in milliseconds.
     */
    public synchronized void setConnectTimeout(int millis) {
        // Zero is accepted and disables the connect timeout.
        if (millis < 0) {
            throw new IllegalArgumentException(
                    "Connect timeout for downloading revocation data must not be negative.");
        }
        this.connectTimeout_ = millis;
    }

    /**
     * Sets the read timeout for downloading crls.
     * 
     * @param millis
     *            timeout value in milliseconds.
     */
    public synchronized void setReadTimeout(int millis) {
        // Zero is accepted and disables the read timeout.
        if (millis < 0) {
            throw new IllegalArgumentException(
                    "Read timeout for downloading revocation data must not be negative.");
        }
        this.readTimeout_ = millis;
    }

} // CRLRetriever
