package iaik.xml.crypto.utils;

import java.util.List;

import javax.xml.crypto.KeySelectorResult;

/**
 * A key selected from X.509 material, with the certificates (the chain as arranged) and CRLs
 * it came with.
 */
public interface X509KeySelectorResult extends KeySelectorResult {

  /**
   * The certificates and CRLs come with the key returned by getKey().
   */
  List getCertificates();

  List getCRLs();
}
