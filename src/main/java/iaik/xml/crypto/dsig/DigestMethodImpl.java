/*
 * Models ds:DigestMethod, which takes no parameters. messageDigest finds the digest engine for a
 * URI, first through a delegation provider and otherwise through the default JCA lookup.
 * ReferenceImpl uses it as well.
 */
package iaik.xml.crypto.dsig;

import iaik.xml.crypto.XSecProvider;

import java.security.InvalidAlgorithmParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.spec.DigestMethodParameterSpec;

import org.w3c.dom.Node;

/**
 * The ds:DigestMethod element; digests come from the provider's MessageDigest service of the
 * algorithm URI (or its delegation).
 */
public class DigestMethodImpl extends AlgorithmMethodImpl implements DigestMethod {

  public DigestMethodImpl(String algorithm, DigestMethodParameterSpec params)
      throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
    super(algorithm, params);
    // super has already stored params; any non-null spec is rejected afterwards.
    if (params != null) {
      throw new InvalidAlgorithmParameterException(algorithm + " takes no parameters.");
    }
    // Looked up only to fail early with NoSuchAlgorithmException for an unknown URI; the engine is
    // discarded.
    messageDigest(algorithm);
  }

  public DigestMethodImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(context, node);
  }

  public String getLocalName() {
    return "DigestMethod";
  }

  /** The message digest registered for the algorithm URI. */
  public static MessageDigest messageDigest(String algorithm) throws NoSuchAlgorithmException {
    // Looks up "MessageDigest." plus the URI with no purpose; when no delegation provider is
    // registered, the URI goes to the default provider list.
    Provider p = XSecProvider.getDelegationProvider("MessageDigest." + algorithm, null);
    return p == null ? MessageDigest.getInstance(algorithm) : MessageDigest.getInstance(algorithm, p);
  }
}
