package iaik.pki;

import java.util.Objects;

/**
 * A revocation source named by type and uri, equal by both; used to register archived sources.
 */
public class RevocationSource2 {

  protected String type_;
  protected String uri_;

  public RevocationSource2(String type, String uri) {
    type_ = type;
    uri_ = uri;
  }

  public String getType() {
    return type_;
  }

  public String getUri() {
    return uri_;
  }

  /**
   * Nulls are allowed: two sources with a null type or uri are equal when the other field matches
   * too.
   */
  public boolean equals(Object o) {
    return o instanceof RevocationSource2 && Objects.equals(type_, ((RevocationSource2)o).type_)
      && Objects.equals(uri_, ((RevocationSource2)o).uri_);
  }

  /**
   * Uses the same two fields as equals, so instances work as keys in hash sets and maps.
   */
  public int hashCode() {
    return Objects.hash(type_, uri_);
  }
}
