package iaik.pki.pathconstruction;

import iaik.pki.store.certinfo.CertInfo;
import iaik.pki.store.truststore.TrustStore;

import java.util.Date;

/**
 * The input of one path construction.
 */
public interface ConstructionParameters {
  /**
   * Decides where a path ends; its certificates are also the first issuer candidates.
   */
  TrustStore getTrustStore();
  /** the certificate to build paths for; its CertInfoStore is searched for issuers */
  CertInfo getSubject();
  /** issuer candidates must be valid at this date; null for no date filter */
  Date getDate();
  /** if all paths are wanted, else the first one */
  boolean getAllPaths();
  /** 0 if only supplemental data may be used (no AIA download), 1 otherwise */
  int getCheckRevocation();
  /**
   * AIA download happens only when this is true and getCheckRevocation() is not 0.
   */
  boolean useAuthorityInfoAccess();
}
