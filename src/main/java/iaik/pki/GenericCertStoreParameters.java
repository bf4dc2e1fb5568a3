package iaik.pki;

import iaik.pki.store.certstore.CertStoreParameters;

/**
 * Parameters of a cert store: its id, whether it is read only, and its type ("memory").
 */
public class GenericCertStoreParameters implements CertStoreParameters {

  protected String id_;
  protected boolean readOnly_;
  protected String type_;

  /**
   * Values are stored as given and none is checked. A null id or type reaches the cert store
   * factory unchanged.
   */
  public GenericCertStoreParameters(String id, boolean readOnly, String type) {
    id_ = id;
    readOnly_ = readOnly;
    type_ = type;
  }

  public String getId() {
    return id_;
  }

  public boolean isReadOnly() {
    return readOnly_;
  }

  public String getType() {
    return type_;
  }
}
