/*
 * Models ds:CanonicalizationMethod. All parameter handling, unmarshalling and transformation are
 * TransformImpl's; only the reported local name differs.
 */
package iaik.xml.crypto.dsig;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;

import org.w3c.dom.Node;

/**
 * The ds:CanonicalizationMethod element: a transform under another name.
 */
public class CanonicalizationMethodImpl extends TransformImpl implements CanonicalizationMethod {

  public CanonicalizationMethodImpl(String algorithm, C14NMethodParameterSpec params)
      throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
    super(algorithm, params);
  }

  public CanonicalizationMethodImpl(String algorithm, javax.xml.crypto.dom.DOMStructure params)
      throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
    super(algorithm, params);
  }

  public CanonicalizationMethodImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(context, node);
  }

  /**
   * Overrides the inherited name so this structure reports itself as CanonicalizationMethod rather
   * than as a transform.
   */
  public String getLocalName() {
    return "CanonicalizationMethod";
  }
}
