/*
 * Declares the revocation settings, from per-certificate alternative distribution points and
 * per-source archiving to timeouts and the database CRL setup.
 */
package iaik.pki.revocation;

import iaik.pki.revocation.dbcrl.config.DBCrlConfig;
import java.security.cert.X509Certificate;

import java.util.Date;
import java.util.Set;

/**
 * Revocation settings, see DefaultPKIConfiguration.
 */
public interface RevocationConfiguration {
  Set getAlternativeDistributionPoints(X509Certificate cert, X509Certificate issuerCert, Date date);
  boolean archiveRevocationInfo(String type, String uri);
  /**
   * Boxed, so an implementation may return null for an issuer, unlike the int timeouts below.
   */
  Integer getCrlRetentionInterval(String issuerDN);
  int getConnectTimeout();
  int getReadTimeout();
  boolean getKeepRevocationInfo();
  Set getPositiveOCSPResponders();
  boolean skipIndirectCRLCheckForAlternativeDistributionPoints();
  DBCrlConfig getDataBaseCRLConfig();
}
