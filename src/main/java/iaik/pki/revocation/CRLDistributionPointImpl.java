/*
 * Holds a CRL distribution point's reason flags, url and CRL issuer, reports its type as "crl",
 * and compares by value over all three fields.
 */
package iaik.pki.revocation;

import iaik.asn1.structures.Name;

import java.util.Objects;

/**
 * A CRL url with the reason flags it covers (-1 for all) and the CRL issuer.
 */
public class CRLDistributionPointImpl implements DistributionPoint {

  protected int reasonFlags_;
  protected String uri_;
  protected Name crlIssuer_;

  public CRLDistributionPointImpl(int reasonFlags, String uri, Name crlIssuer) {
    reasonFlags_ = reasonFlags;
    uri_ = uri;
    crlIssuer_ = crlIssuer;
  }

  public String getType() {
    return "crl";
  }

  public String getUri() {
    return uri_;
  }

  public Name getCrlIssuer() {
    return crlIssuer_;
  }

  public int getReasonFlags() {
    return reasonFlags_;
  }

  public boolean equals(Object o) {
    if (!(o instanceof CRLDistributionPointImpl)) {
      return false;
    }
    CRLDistributionPointImpl dp = (CRLDistributionPointImpl)o;
    return reasonFlags_ == dp.reasonFlags_ && Objects.equals(uri_, dp.uri_) && Objects.equals(crlIssuer_, dp.crlIssuer_);
  }

  public int hashCode() {
    // Leaves the reason flags out of the hash; points that equals finds equal still hash alike,
    // and points differing only in their flags share a bucket.
    return Objects.hash(uri_, crlIssuer_);
  }
}
