package iaik.pki;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.AccessDescription;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.DistributionPoint;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.Name;
import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.pathvalidation.ChainingModes;
import iaik.pki.pathvalidation.ValidationConfiguration;
import iaik.pki.revocation.CRLDistributionPointImpl;
import iaik.pki.revocation.OCSPDistributionPointImpl;
import iaik.pki.revocation.RevocationConfiguration;
import iaik.pki.revocation.StatusCheckingException;
import iaik.pki.revocation.dbcrl.config.DBCrlConfig;
import iaik.pki.store.certstore.CertStoreConfiguration;
import iaik.pki.store.certstore.CertStoreParameters;
import iaik.pki.store.revocation.archive.ArchiveConfiguration;
import iaik.pki.store.revocation.archive.ArchiveParameters;
import iaik.pki.utils.CertUtil;
import iaik.pki.utils.NameUtils;
import iaik.pki.utils.UtilsException;
import iaik.utils.Util;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.AuthorityInfoAccess;
import iaik.x509.extensions.CRLDistributionPoints;
import iaik.x509.ocsp.CertID;

import java.math.BigInteger;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Default implementation of the <tt>PKIConfiguration</tt> interface
 * which implements all necessary configuration sub-interfaces.
 */
public class DefaultPKIConfiguration
  implements
    PKIConfiguration,
    // combined configuration objects
    CertStoreConfiguration,
    RevocationConfiguration,
    ArchiveConfiguration,
    ValidationConfiguration
{
  
  /**
   * Log for this service.
   */
  protected static Log log_ = LogFactory.getLog("pki");
  
  /**
   * Set of <tt>RevocationSource2</tt> objects describing the additional revocation sources
   * whose revocation information shall be archived.
   */
  protected Set revocationSources_ = new HashSet();

  /**
   * Array holding the parameters used for initializing the CertStore implementation.
   */
  protected CertStoreParameters[] certStoreParameters_ = null;

  /**
   * Map containing alternative distribution points using certificate fingerprints as keys.
   */
  protected Map alternativeDPsFromCertHash_ = null;

  /**
   * Map containing alternative distribution points using certificate fingerprints of
   * the certificate issuers as keys.
   */
  protected Map alternativeDPsFromIssuerCertHash_ = null;
  
  /**
   * Map containing alternative distribution points using Strings representing normalized
   * issuer <tt>Name</tt>s as key. 
   * @see iaik.pki.utils.NameUtils
   */
  protected Map alternativeDPsFromIssuerName_ = null;

  /**
   * Map containing alternative ocsp distribution points using CertID as keys.
   */
  protected Map alternativeOcspDPsFromCertID_ = null;

  /**
   * Map containing the retention intervals for crls of certain crl-issuers (using normalized
   * distinguished names as keys).
   */
  protected Map crlRetentionIntervals_ = new HashMap();

  /**
   * Specifies, if all revocation data should be archived.
   */
  protected boolean doArchiveAll_ = false;

  /**
   * Chaining mode used for path construction and validation.
   */
  protected String chainingMode_ = ChainingModes.PKIX;

  /**
   * Type of the used archive implementation.
   */
  protected String archiveType_ = null;

  /**
   * Parameters configuring the archive implementation.
   */
  protected ArchiveParameters archiveParameters_ = null;

  /**
   * Connect timeout.
   */
  protected int connectTimeout_ = 60000;

  /**
   * Read timeout.
   */
  protected int readTimeout_ = 60000;

  /**
   * Set of positive ocsp responder URLs.
   */
  protected Set positiveOCSPResponders_;
  
  /**
   * This flag specifies whether revocation information shall be kept.
   */  
  protected boolean keepRevocationInfo_ = false;

  /**
   * Whether indirect crl checks are skipped for alternative distribution points.
   */
  private boolean skipIndirectCrlCheck = false;

  /**
   * The CRLs kept in a database, null for none.
   */
  protected DBCrlConfig dataBaseCRLConfig_;
  
  /**
   * Create a new default configuration object
   * @param certStoreParameters certstore configuration parameters
   * @throws NullPointerException if certStoreParameters are <k>null</k>
   */
  public DefaultPKIConfiguration(CertStoreParameters[] certStoreParameters) {
    // The parameter array is stored as given, so later changes to its elements show through
    // getParameters.
    if (certStoreParameters == null) {
      throw new NullPointerException("CertstoreParameters must not be null.");
    }
    this.certStoreParameters_ = certStoreParameters;
  }
  
  
  /* (non-Javadoc)
   * @see iaik.pki.PKIConfiguration#getCertStoreConfiguration()
   */
  public CertStoreConfiguration getCertStoreConfiguration() {
    // This one object serves every sub-configuration, so changes through any setter are visible
    // through all returned views.
    return this;
  }

  /* (non-Javadoc)
   * @see iaik.pki.PKIConfiguration#getRevocationConfiguration()
   */
  public RevocationConfiguration getRevocationConfiguration() {
    return this;
  }

  /* (non-Javadoc)
   * @see iaik.pki.PKIConfiguration#getArchiveConfiguration()
   */
  public ArchiveConfiguration getArchiveConfiguration() {
    // Archiving is considered configured only after setArchive has supplied both type and
    // parameters; otherwise callers get null instead of this object.
    if (archiveParameters_ == null || archiveType_ == null) {
      return null;
    } else {
      return this;
    }
  }

  /* (non-Javadoc)
   * @see iaik.pki.PKIConfiguration#getValidationConfiguration()
   */
  public ValidationConfiguration getValidationConfiguration() {
    return this;
  }

  /* (non-Javadoc)
   * @see iaik.pki.store.certstore.CertStoreConfiguration#getParameters()
   */
  public CertStoreParameters[] getParameters() {
    return certStoreParameters_;
  }

  /**
   * Set the certstore initialization parameters.
   * @param certStoreParameters such parameters
   * 
   * @throws NullPointerException if certStoreParameters are <k>null</k>
   */
  public void setCertStoreParameters(CertStoreParameters[] certStoreParameters) {
    if (certStoreParameters == null) {
      throw new NullPointerException("Certstore parameters must not be null.");
    }
    this.certStoreParameters_ = certStoreParameters;
  }


  /* (non-Javadoc)
   * @see iaik.pki.revocation.RevocationConfiguration#getAlternativeDistributionPoints(X509Certificate, X509Certificate, Date)
   */
  public Set getAlternativeDistributionPoints(X509Certificate cert, X509Certificate issuerCert, Date date) {
    Set alternativeDistributionPoints = new HashSet();
    try {
      // Any failure from here on (conversion, fingerprinting, name normalization, CertID creation)
      // is caught below and only logged, so the caller gets whatever was collected up to that
      // point, possibly an empty set, never an exception.
      iaik.x509.X509Certificate cert_ = Util.convertCertificate(cert);
      iaik.x509.X509Certificate issuercert_ = Util.convertCertificate(issuerCert);
  
      // Alternative dps using cert fingerprint as keys
      if (alternativeDPsFromCertHash_ != null) {
        // Entries in this map must be keyed by the same SHA fingerprint string that
        // CertUtil.getFingerPrintSHA produces here.
        Set dps = (Set)alternativeDPsFromCertHash_.get(CertUtil.getFingerPrintSHA(cert_));
        if (dps != null) {
          alternativeDistributionPoints.addAll(dps);
        }
      }

      // Alternative dps using issuer cert fingerprint as keys
      if (alternativeDPsFromIssuerCertHash_ != null) {
        Set dps = (Set)alternativeDPsFromIssuerCertHash_.get(CertUtil.getFingerPrintSHA(issuercert_));
        if (dps != null) {
          alternativeDistributionPoints.addAll(dps);
        }
      }

      // Issuer-name lookup is two-stage: a hit on the certificate's own issuer name wins, and only
      // when it misses are the crlIssuer names of the certificate's CRL distribution points tried,
      // each adding its own matches.
      if (alternativeDPsFromIssuerName_ != null) {
        // Alternative dps using explicitly specified cert issuer name as key
        Name issuerDN = (Name)cert_.getIssuerDN();
        // Keys in this map are normalized names, so the lookup key must be normalized the same
        // way; addDistributionPointByIssuerName stores normalized keys, or the raw name if
        // normalization failed there.
        String key = NameUtils.getNormalizedName(issuerDN);
        // Alternative dps using issuer name as keys (cert issuer)
        Set dps = (Set)alternativeDPsFromIssuerName_.get(key);
        if (dps != null) {
          alternativeDistributionPoints.addAll(dps);
        } else {
          // Alternative dps using explicitly specified CRL issuer name as key
          CRLDistributionPoints cdps = (CRLDistributionPoints)cert_.getExtension(CRLDistributionPoints.oid);
          // A certificate without a CRLDistributionPoints extension simply contributes nothing
          // from the indirect-CRL-issuer path.
          if (cdps != null) {
            Enumeration en = cdps.getDistributionPoints();
            if (en != null) {
              while (en.hasMoreElements()) {
                DistributionPoint dpp = (DistributionPoint)en.nextElement();
                Name crlIssuerName = dpp.getCrlIssuerName();
                // Only distribution points naming an explicit CRL issuer, that is indirect CRLs,
                // take part; points without one are skipped.
                if (crlIssuerName != null) {
                  String crlIssuerDNString = NameUtils.getNormalizedName(crlIssuerName);
                  dps = (Set)alternativeDPsFromIssuerName_.get(crlIssuerDNString);
                  if (dps != null) {
                    alternativeDistributionPoints.addAll(dps);
                  }
                }
              }
            }
          }
        }
      }

      // Alternative ocsp dps using CertID as keys
      if (alternativeOcspDPsFromCertID_ != null) {
        // get id-sha1
        AlgorithmID sha = AlgorithmID.getAlgorithmID("SHA");
        // If SHA is not available the OCSP lookup is skipped silently rather than failing.
        if (sha != null) {
          try {
            // get issuer name, issuer public key and cert serial number
            Name issuerName = (Name)cert_.getIssuerDN();
            
            PublicKey publicKey = issuercert_.getPublicKey();
            
            BigInteger serialNumber = cert_.getSerialNumber();

            CertID certID = new CertID(sha, issuerName, publicKey, serialNumber);

            Set dps = (Set)alternativeOcspDPsFromCertID_.get(certID);
            if (dps != null) {
              alternativeDistributionPoints.addAll(dps);
            }
          } catch (Exception e) {
            // This exception is itself caught by the outer handler and only logged; it does not
            // reach the caller.
            throw new StatusCheckingException("Error creating ocsp request", e,  getClass().getName() + ":1");
          }
        }
      }
    } catch (Exception e) {
      // Logged at info level only; the result set may be partial.
      log_.info(null, "Error getting alternative CRL distribution point for certificate \"" + cert.getSubjectDN().getName() + "\": " + e.getMessage(), null);
    }

    return alternativeDistributionPoints;
  }

  /**
   * Set the alternative crl distribution points, i.e. those independent from the crldistributionpoints
   * extension of the applications' certificate.
   * @param alternativeDPsFromCertHash Map holding associations between fingerprints of certificats 
   *   and Sets of their alternative crl distribution points  
   */
  public void setAlternativeDPsFromCertHash(Map alternativeDPsFromCertHash) {
    alternativeDPsFromCertHash_ = alternativeDPsFromCertHash;
  }

  /**
   * Set the alternative crl distribution points, i.e. those independent from the crldistributionpoints
   * extension of the applications' certificate.
   * @param alternativeDPsFromIssuerCertHash Map holding associations between fingerprints of 
   * certificate issuers and Sets of their alternative crl distribution points  
   */
  public void setAlternativeDPsFromIssuerCertHash(Map alternativeDPsFromIssuerCertHash) {
    alternativeDPsFromIssuerCertHash_ = alternativeDPsFromIssuerCertHash;
  }

  /**
   * Set the alternative crl distribution points, i.e. those independent from the crldistributionpoints
   * extension of the applications' certificate.
   * @param alternativeDPsFromIssuerName Map holding associations between certificate issuer names
   *   and Sets of their alternative crl distribution points  
   */
  public void setAlternativeDPsFromIssuerName(Map alternativeDPsFromIssuerName) {
    alternativeDPsFromIssuerName_ = alternativeDPsFromIssuerName;
  }

  /**
   * Set the alternative ocsp distribution points, i.e. those independent from the AIA
   * extension of the applications' certificate.
   * @param alternativeOcspDPsFromCertID Map holding associations between CertIDs
   *   and Sets of their alternative ocsp distribution points
   */
  public void setAlternativeOcspDPsFromCertID(Map alternativeOcspDPsFromCertID) {
    alternativeOcspDPsFromCertID_ = alternativeOcspDPsFromCertID;
  }
  
  /**
   * Configure an alternative OCSP distribution point for certificates issued by the
   * given issuer certificate.
   * @param cert - the issuer certificate of the issuer whose ocsp endpoint shall be
   *        used for status checks 
   * @param urlString - the URL of the OCSP responder
   */
  public void addOCSPDistributionPoint(iaik.x509.X509Certificate cert, String urlString) {
    // The issuer certificate's own fingerprint is the key, so the point applies to certificates
    // whose issuer certificate has that fingerprint, matched via alternativeDPsFromIssuerCertHash_
    // in getAlternativeDistributionPoints.
    addDistributionPointByCertHash(cert, new OCSPDistributionPointImpl(urlString));
  }

  /**
   * Configure an alternative CRL distribution point for certificates issued by the
   * given issuer certificate.
   * @param cert - the issuer certificate of the issuer whose crl distribution point shall be
   *        used for status checks 
   * @param urlString - the URL of the CRL distribution point
   */
  public void addCrlDistributionPoint(iaik.x509.X509Certificate cert, String urlString) {
    // The given certificate is the CRL issuer, so its subject is recorded.
    Name issuerName = (Name)cert.getSubjectDN();
    // Other constructor arguments aside, -1 is passed as the first argument for every alternative
    // CRL point added here.
    addDistributionPointByCertHash(cert, new CRLDistributionPointImpl(-1, urlString, issuerName));
  }
  
  /**
   * Internal helper method to add a DP to the map of alternative distribution points. 
   * @param cert - the (issuer) certificate whose fingerprint is used as key
   * @param dp - the distribution point to add to the set of configured alternative ones
   */
  private void addDistributionPointByCertHash(iaik.x509.X509Certificate cert, iaik.pki.revocation.DistributionPoint dp) {
    String fingerPrint = CertUtil.getFingerPrintSHA(cert);
    // The map is created lazily, so it stays null, and the lookup is skipped, until the first
    // point is added or a map is set.
    if (alternativeDPsFromIssuerCertHash_ == null) {
      alternativeDPsFromIssuerCertHash_ = new HashMap();
    }
    Set dps = (Set)alternativeDPsFromIssuerCertHash_.get(fingerPrint);
    if (dps == null) {
      dps = new HashSet();
      alternativeDPsFromIssuerCertHash_.put(fingerPrint, dps);
    }
    // Points are held in a HashSet, so adding an equal point twice keeps one entry, as far as the
    // point class defines equality.
    dps.add(dp);
    
  }

  /**
   * Configure an alternative OCSP distribution point for certificates of the given issuer.
   * @param issuerName - the name of the issuer whose ocsp endpoint shall be
   *        used for status checks 
   * @param urlString - the URL of the OCSP responder
   */
  public void addOCSPDistributionPoint(Name issuerName, String urlString) {
    addDistributionPointByIssuerName(issuerName, new OCSPDistributionPointImpl(urlString));
  }

  /**
   * Configure an alternative CRL distribution point for certificates of the given issuer.
   * @param issuerName - the name of the issuer whose crl distribution point shall be
   *        used for status checks 
   * @param urlString - the URL of the CRL distribution point
   */
  public void addCrlDistributionPoint(Name issuerName, String urlString) {
    addDistributionPointByIssuerName(issuerName, new CRLDistributionPointImpl(-1, urlString, issuerName));
  }
  
  /**
   * Internal helper method to add a DP to the map of alternative distribution points. 
   * @param issuerName - the issuer name whose normalized form is used as key
   * @param dp - the distribution point to add to the set of configured alternative ones
   */
  private void addDistributionPointByIssuerName(Name issuerName, iaik.pki.revocation.DistributionPoint dp) {
    String normalizedIssuerName = null;
    try {
      normalizedIssuerName = NameUtils.getNormalizedName(issuerName);
    } catch (UtilsException ue) {
      // In case of errors use name as it is
      normalizedIssuerName = issuerName.getName();
    }
    
    if (alternativeDPsFromIssuerName_ == null) {
      alternativeDPsFromIssuerName_ = new HashMap();
    }
    Set dps = (Set)alternativeDPsFromIssuerName_.get(normalizedIssuerName);
    if (dps == null) {
      dps = new HashSet();
      alternativeDPsFromIssuerName_.put(normalizedIssuerName, dps);  // Use normalized name as key
    }
    dps.add(dp);
    
  }

  /**
   * Reset internal maps of alternative distribution and ocsp responder urls.
   */
  public void resetAlternativeDistributionPoints() {
    // Setting the maps to null rather than clearing them also detaches any map passed in through
    // the setters, leaving it untouched.
    alternativeDPsFromCertHash_ = null;
    alternativeDPsFromIssuerCertHash_ = null;
    alternativeDPsFromIssuerName_ = null;
    alternativeOcspDPsFromCertID_ = null;
  }

  
  /* (non-Javadoc)
   * @see iaik.pki.revocation.RevocationConfiguration#archiveRevocationInfo(java.lang.String, java.lang.String)
   */
  public boolean archiveRevocationInfo(String type, String uri) {
    if (type == null) {
      throw new NullPointerException("Type must not be null.");
    }
    if (uri == null) {
      throw new NullPointerException("URI must not be null.");
    }
    
    // With doArchiveAll_ set, every source is archived and the registered set is ignored; null
    // arguments are still rejected first.
    return doArchiveAll_ ? true : revocationSources_.contains(new RevocationSource2(type, uri));
    
  }

  
  /* (non-Javadoc)
   * @see iaik.pki.revocation.RevocationConfiguration#getCrlRetentionInterval(java.lang.String)
   */
  public Integer getCrlRetentionInterval(String issuerDN) {
    try {
      // Normalization mirrors the addCrlRetentionInterval methods, and so does the lower-cased
      // fallback.
      return (Integer)crlRetentionIntervals_.get(NameUtils.getNormalizedName(issuerDN));
    } catch (UtilsException ue) {
      return (Integer)crlRetentionIntervals_.get(issuerDN.toLowerCase());
    }
  }
  
  /**
   * Add a special retention interval for a certain crl-issuer.
   * @param issuerDN - the DN of the crl issuer in String representation
   * @param interval - the retention interval to be used for all the CRLs of the given CRL-issuer
   * @param tId - the transactionID
   * @throws NullPointerException - if the specified issuerDN or interval is <code>null</code>
   */
  public void addCrlRetentionInterval(String issuerDN, Integer interval, TransactionId tId) {
    if (issuerDN == null) {
      throw new NullPointerException("Parameter \"issuerDN\" must not be null.");
    }    
    if (interval == null) {
      throw new NullPointerException("Parameter \"interval\" must not be null.");
    }
    
    String key = null;
    try {
      key = NameUtils.getNormalizedName(issuerDN);
    } catch (UtilsException ue) {
      // Try fallback
      log_.debug(tId, "Could not normalize issuer \"" + issuerDN + "\".", null);
      // Fallback key is the DN lower-cased, a weaker normalization than NameUtils.
      key = issuerDN.toLowerCase();
    }
    
    // key is never null at this point; the check only guards the put.
    if (key != null) {
      crlRetentionIntervals_.put(key, interval);
      log_.info(tId, "Setting crl retention interval for crl issuer \"" + key + "\" to " + interval + " days.", null);
    }
  }
 
  /**
   * Add a special retention interval for a certain crl-issuer.
   * @param issuerName - the name of the crl issuer
   * @param interval - the retention interval to be used for all the CRLs of the given CRL-issuer
   * @param tId - the transactionID
   * @throws NullPointerException - if the specified issuerName or interval is <code>null</code>
   */
  public void addCrlRetentionInterval(Name issuerName, Integer interval, TransactionId tId) {
    if (issuerName == null) {
      throw new NullPointerException("Parameter \"issuerDN\" must not be null.");
    }    
    if (interval == null) {
      throw new NullPointerException("Parameter \"interval\" must not be null.");
    }
    
    String key = null;
    try {
      key = NameUtils.getNormalizedName(issuerName);
    } catch (UtilsException ue) {
      // Try fallback
      log_.debug(tId, "Could not normalize issuer \"" + issuerName.getName() + "\".", null);
      // Same lower-case fallback as the String variant, so both variants produce identical keys
      // for the same issuer.
      key = issuerName.getName().toLowerCase();
    }
    
    if (key != null) {
      crlRetentionIntervals_.put(key, interval);
      log_.info(tId, "Setting crl retention interval for crl issuer \"" + key + "\" to " + interval + " days.", null);
    }
  }

  /**
   * Method to add CRL retention intervals
   * @param cert
   * @param interval
   * @throws PKIException - if the crl retention interval could not be registered 
   */
  public void addCrlRetentionInterval(X509Certificate cert, Integer interval, TransactionId tId) throws PKIException {
    try {
      iaik.x509.X509Certificate cert_ = Util.convertCertificate(cert);

      String key = null;
      boolean considerCertIssuer = true;

      CRLDistributionPoints cdps = null;
      try {
        // An unparsable extension is treated the same as having none, so only the certificate
        // issuer is considered.
        cdps = (CRLDistributionPoints)cert_.getExtension(CRLDistributionPoints.oid);
      } catch (X509ExtensionInitException xe1) {
        // no distribution points defined in the certificate
      }
      if (cdps != null) {
        
        int counter = 0; // counter for number of dps certificate
        int dpIndirectCounter = 0; // counter for number of indirect CRLs of the certificate
        
        Enumeration en = cdps.getDistributionPoints();
        if (en != null) {
          while (en.hasMoreElements()) {
            counter++;
            DistributionPoint dpp = (DistributionPoint)en.nextElement();
            Name name = dpp.getCrlIssuerName();
            if (name != null) {
              dpIndirectCounter++;
              // Each indirect CRL issuer named in the extension gets the interval; a normalization
              // failure here aborts the whole call with a PKIException.
              key = NameUtils.getNormalizedName(name);
              log_.info(tId, "Setting crl retention interval for (indirect) crl issuer \"" + key + "\" to " + interval + " days.", null);
              crlRetentionIntervals_.put(key,interval);
            } 
          }
        }
        
        // The certificate issuer is skipped only when every distribution point names a CRL issuer.
        // Example: three points, two indirect gives counter 3, dpIndirectCounter 2, so the issuer
        // is still registered; three of three skips it.
        if (dpIndirectCounter  > 0 && counter == dpIndirectCounter) {
          considerCertIssuer = false;
        }
      }

      if (considerCertIssuer) {
        // Normalization uses the converted certificate's issuer DN, an IAIK Name.
        key = NameUtils.getNormalizedName((Name)cert_.getIssuerDN());
        log_.info(tId, "Setting crl retention interval for crl issuer \"" + key + "\" to " + interval + " days.", null);
        crlRetentionIntervals_.put(key, interval);
      }
    } catch (Exception e) {
      throw new PKIException("Could not add crl retention interval.", e, getClass().getName() + ":2");
    }
    
  }

  /**
   * Specify whether all revocation data should be archived.
   * @param doArchiveAll the flag to set
   */
  public void setDoArchiveAll(boolean doArchiveAll) {
    doArchiveAll_ = doArchiveAll;
  }

  /**
   * Register a revocation source whose revocation information shall be archived.
   * @param type the type of the revocation source
   * @param uri the URI of the revocation source
   */
  public void setArchiveRevocationInfo(String type, String uri) {
    RevocationSource2 revocationSource = new RevocationSource2(type, uri);
    // Duplicate registrations collapse to one entry, provided RevocationSource2 defines equality
    // on type and uri; that is what archiveRevocationInfo's contains lookup depends on.
    revocationSources_.add(revocationSource);
  }

  public int getConnectTimeout() {
    return connectTimeout_;
  }

  public int getReadTimeout() {
    return readTimeout_;
  }

  public void setConnectTimeout(int connectTimeout) {
    this.connectTimeout_ = connectTimeout;
  }

  public void setReadTimeout(int readTimeout) {
    this.readTimeout_ = readTimeout;
  }

  /* (non-Javadoc)
   * @see iaik.pki.store.revocation.archive.ArchiveConfiguration#getType()
   */
  public String getType() {
    return archiveType_;
  }

  /* (non-Javadoc)
   * @see iaik.pki.store.revocation.archive.ArchiveConfiguration#getArchiveParameters()
   */
  public ArchiveParameters getArchiveParameters() {
    return archiveParameters_;
  }

  /**
   * Configure the archive implementation to be used to archive revocation
   * data.
   * @param type Type of the used archive implementation
   * @param archiveParameters Parameters configuring the archive implementation.
   * @throws NullPointerException - if the specified parameters are <code>null</code>
   */
  public void setArchive(String type, ArchiveParameters archiveParameters) {
    if (type == null) {
      throw new NullPointerException("Archiv type must not be null.");
    }
    if (archiveParameters == null) {
      throw new NullPointerException("Archiv parameters must not be null.");
    }
    
    archiveType_ = type;
    this.archiveParameters_ = archiveParameters;
  }

  /**
   * The certificate argument is ignored; the same mode applies to all certificates.
   */
  public String getChainingMode(X509Certificate cert) {
    return chainingMode_;
  }
  
  /**
   * Configure the chaining mode to be used for parent candidate selection in path validation.
   * @param chainingMode one of the modes in <code>ChainingModes.ALL</code>
   * 
   * @throws NullPointerException - if the specified chaining mode is <code>null</code>
   * @throws IllegalArgumentException - if the specified chaining mode is unknown 
   */
  public void setChainingMode(String chainingMode) {
    if (chainingMode == null) {
      throw new NullPointerException("Chaining mode must not be null.");
    }
    // Only modes listed in ChainingModes.ALL are accepted; the default "pkix" is set directly,
    // without this check.
    if (!ChainingModes.ALL.contains(chainingMode)) {
      throw new IllegalArgumentException("Unknown chaining mode.");
    }
    this.chainingMode_ = chainingMode;
  }

  public AlgorithmParameterSpec getPublicKeyParamsAsSpec(X509Certificate cert) {
    return null;
  }
  
  public X509Certificate getPublicKeyParamsAsCert(X509Certificate cert) {
    return null;
  }

  
  /**
   * @param keepRevocationInfo the keepRevocationInfo flag to set
   */
  public void setKeepRevocationInfo(boolean keepRevocationInfo) {
    this.keepRevocationInfo_ = keepRevocationInfo;
  }


  public boolean getKeepRevocationInfo() {
    return keepRevocationInfo_;
  }
  
  /**
   * Add the given String value (URL) to the set of positive ocsp responders.
   * @param oCSPResponder the URL of the responder
   */
  public void addPositiveOCSPResponder(String oCSPResponder) {
    if (positiveOCSPResponders_ == null) {
      // A synchronized set is created lazily, so getPositiveOCSPResponders returns null until a
      // responder is added.
      positiveOCSPResponders_ = Collections.synchronizedSet(new HashSet());
    }
    positiveOCSPResponders_.add(oCSPResponder);
  }

  /**
   * Method to obtain the ocsp responders URL from the provided certificate and add it to the
   * set of positive OCSP responders. See <tt>addPositiveOCSPResponder</tt> for further details. 
   * @param cert References the certificate providing an AIA extension indicating the 
   *        OCSP responder. 
   * @param tId The transaction id
   * @throws PKIException if the responder url could not be obtained from the certificate
   */
  public void addPositiveOCSPResponder(X509Certificate cert, TransactionId tId)
      throws PKIException {
    if (positiveOCSPResponders_ == null) {
      positiveOCSPResponders_ = Collections.synchronizedSet(new HashSet());
    }
    try {
      iaik.x509.X509Certificate certC = Util.convertCertificate(cert);
      AuthorityInfoAccess aia = (AuthorityInfoAccess)certC.getExtension(AuthorityInfoAccess.oid);

      if (aia != null) {
        Enumeration en = aia.getAccessDescriptions();
        
        // Every OCSP access description with a URI location is added, so a certificate listing
        // several responders registers all of them.
        while (en.hasMoreElements()) {
          AccessDescription desc = (AccessDescription)en.nextElement();

          if (desc.getAccessMethod().equals(ObjectID.ocsp)) {
            GeneralName gName = desc.getAccessLocation();

            // OCSP access locations of other name types are ignored without error.
            if (gName.getType() == GeneralName.uniformResourceIdentifier) {           
              String url = (String)gName.getName(); // Should never fail due to check above

              positiveOCSPResponders_.add(url);

              if (log_.isDebugEnabled()) {
                log_.debug(tId, "Added positive OCSP responder:  " + url, null);
              }
            }
          }
        } 
      }
    } catch (Exception e) {
      // The cause is not chained; only its message is kept in the text.
      throw new PKIException("Could not get OCSP responder url from certificate: " 
          + e.getMessage(), null, null);
    }    
    
  }

  
  
  public Set getPositiveOCSPResponders() {
    return positiveOCSPResponders_;
  }
  
  /**
   * This flag specifies whether indirect crl checks should be skipped for alternative
   * distribution points. <code>false</code> is the preset.
   * @return the skipIndirectCrlCheck
   */
  public boolean skipIndirectCRLCheckForAlternativeDistributionPoints() {
    // There is no setter, so this always returns false.
    return skipIndirectCrlCheck;
  }


  /**
   * The CRLs kept in a database, null if none are configured.
   */
  public DBCrlConfig getDataBaseCRLConfig() {
    return dataBaseCRLConfig_;
  }

  /**
   * Configure the CRL database: PKIFactory.configure imports its CRLs, and the CRL checks ask it
   * before the distribution points.
   * @param dataBaseCRLConfig the database and its CRLs, null for none
   */
  public void setDataBaseCRLConfig(DBCrlConfig dataBaseCRLConfig) {
    dataBaseCRLConfig_ = dataBaseCRLConfig;
  }
}
