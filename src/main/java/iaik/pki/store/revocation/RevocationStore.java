package iaik.pki.store.revocation;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.revocation.RevocationConfiguration;
import iaik.pki.store.revocation.j15.CRLRetriever;
import iaik.pki.store.revocation.j15.DbCrlRetriever;
import iaik.pki.utils.Utils;
import iaik.x509.X509Certificate;
import iaik.x509.ocsp.OCSPRequest;
import iaik.x509.ocsp.SingleResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Hands out the revocation data for a distribution point. Caller-supplied data is handed back as
 * given. Other data is fetched by its type: OCSP requests are POSTed to the responder (RFC 6960),
 * CRLs are downloaded by a CRLRetriever; both with the configured timeouts. Fetched data is kept
 * while it is current (before its next update and, if a maximum age is given, not older). A
 * "crldb" source (uri: a JDBC url) is filled from the CRL database for each certificate anew.
 */
public class RevocationStore {

  protected static Log log_ = LogFactory.getLog("pki");

  protected RevocationConfiguration configuration_;

  /** fetched sources with their fetch time, by [type, uri] or, for OCSP, [type, uri, CertID] */
  protected Map cache_ = new HashMap();

  public RevocationStore(RevocationConfiguration configuration) {
    configuration_ = configuration;
  }

  /**
   * @param maxAge the maximum age (ms) of kept data, 0 for any age
   * @param ocspRequests the OCSPRequest to send, for type "ocsp"
   * @return the source, null if its data could not be fetched
   */
  public RevocationSource getRevocationSource(String uri, String type, Date validityTime, long maxAge,
      X509Certificate cert, OCSPRevocationSource supplementalSource, boolean supplementalOnly,
      Vector ocspRequests, TransactionId transId) throws RevocationStoreException {
    // Caller-supplied data wins and is returned without fetching. With supplementalOnly or the
    // "pki:dummy" uri this may be null, and then nothing is downloaded.
    if (supplementalSource != null || supplementalOnly || "pki:dummy".equals(uri)) {
      return supplementalSource;
    }
    // Only the first OCSP request is used. For type "ocsp" the Vector must hold at least one
    // request, or get(0) throws.
    OCSPRequest request = "ocsp".equals(type) ? (OCSPRequest)ocspRequests.get(0) : null;
    // The first request's CertID is part of the key so that one responder's answers for different
    // certificates are kept apart. CRLs need only type and uri.
    List key = request == null ? Arrays.asList(type, uri)
      : Arrays.asList(type, uri, request.getRequestList()[0].getReqCert().getReqCert());
    // The lock covers only the lookup, not the fetch. Two calls for the same key may both fetch,
    // and the later put replaces the earlier entry.
    synchronized (cache_) {
      Object[] entry = (Object[])cache_.get(key);
      if (entry != null && isCurrent((RevocationSource)entry[0], ((Long)entry[1]).longValue(), maxAge)) {
        log_.debug(transId, "Using kept " + type + " data from \"" + uri + "\".", null);
        return (RevocationSource)entry[0];
      }
    }
    RevocationSource source = RevocationFactory.getInstance(transId).createRevocationSource(uri, type);
    // Taken before the fetch, so the time a slow download takes counts against maxAge.
    long now = System.currentTimeMillis();
    try {
      if (request != null) {
        send(request, (OCSPRevocationSource)source, transId);
      } else {
        // Any type but "crl" or "crldb" makes getRetriever throw; that is logged below and yields
        // null.
        getRetriever(type, validityTime).update(source, Collections.singletonList(cert), transId);
      }
    } catch (RevocationStoreException ex) {
      // A failed fetch is not kept, so the next call tries again.
      log_.info(transId, "Cannot get " + type + " data from \"" + uri + "\": " + ex.getMessage(), null);
      return null;
    }
    synchronized (cache_) {
      // Replaces any outdated entry stored under the same key.
      cache_.put(key, new Object[] { source, Long.valueOf(now) });
    }
    return source;
  }

  /** the retriever for sources of the type, with the configured timeouts */
  protected RevocationInfoRetriever getRetriever(String type, Date validityTime) throws RevocationStoreException {
    if ("crldb".equals(type)) {
      // A new retriever is made on each call, carrying this call's validityTime.
      return new DbCrlRetriever(validityTime);
    }
    if ("crl".equals(type)) {
      CRLRetriever retriever = new CRLRetriever();
      retriever.setConnectTimeout(configuration_.getConnectTimeout());
      retriever.setReadTimeout(configuration_.getReadTimeout());
      return retriever;
    }
    // "ocsp" never gets here; OCSP data goes through send.
    throw new RevocationStoreException("Revocation source type " + type + " not supported", null, getClass().getName() + ":1");
  }

  /** POSTs the request to the source's uri and reads the response into the source */
  protected void send(OCSPRequest request, OCSPRevocationSource source, TransactionId transId)
      throws RevocationStoreException {
    String uri = source.getUri();
    try {
      URLConnection con = Utils.openURLConnection(uri, new URL(uri));
      if (!(con instanceof HttpURLConnection)) {
        throw new IOException("Not an HTTP url");
      }
      HttpURLConnection http = (HttpURLConnection)con;
      http.setConnectTimeout(configuration_.getConnectTimeout());
      http.setReadTimeout(configuration_.getReadTimeout());
      // POSTs the DER request with the content types of the OCSP HTTP binding.
      http.setDoOutput(true);
      http.setRequestProperty("Content-Type", "application/ocsp-request");
      http.setRequestProperty("Accept", "application/ocsp-response");
      try (OutputStream out = http.getOutputStream()) {
        out.write(request.getEncoded());
      }
      // Any status other than 200 fails, even if a body came back.
      if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
        throw new IOException("HTTP status " + http.getResponseCode());
      }
      try (InputStream in = http.getInputStream()) {
        source.readFrom(in, transId);
      }
    } catch (IOException ex) {
      throw new RevocationStoreException("Cannot send OCSP request to \"" + uri + "\"", ex, getClass().getName() + ":2");
    }
    // Set only after a successful read, so a failed send leaves the ReqCert and download time
    // unchanged. getSingleResponse needs the ReqCert to find its answer.
    source.setReqCert(request.getRequestList()[0].getReqCert());
    source.setDownloadTime(new Date());
  }

  /** whether data fetched at the time is before its next update and not older than maxAge */
  protected boolean isCurrent(RevocationSource source, long fetched, long maxAge) {
    // Only memory CRL and OCSP sources yield a next update here. Any other source, or one without
    // a nextUpdate, is never current and is fetched again on every call.
    Date nextUpdate = null;
    if (source instanceof MemoryCRLRevocationSource) {
      nextUpdate = ((MemoryCRLRevocationSource)source).getCRL().getNextUpdate();
    } else if (source instanceof OCSPRevocationSource) {
      SingleResponse response = ((OCSPRevocationSource)source).getSingleResponse();
      nextUpdate = response == null ? null : response.getNextUpdate();
    }
    long now = System.currentTimeMillis();
    // Example: with maxAge 60000, data fetched 90000 ms ago is stale even if nextUpdate lies
    // ahead. maxAge 0 leaves only the nextUpdate test.
    return nextUpdate != null && nextUpdate.getTime() > now && (maxAge <= 0 || now - fetched <= maxAge);
  }
}
