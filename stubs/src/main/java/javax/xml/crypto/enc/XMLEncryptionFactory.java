package javax.xml.crypto.enc;

import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.spec.AlgorithmParameterSpec;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.NoSuchMechanismException;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.enc.keyinfo.EncryptedKey;

/**
 * Stand-in for the JSR 106 factory of XML Encryption structures (the JDK lacks
 * javax.xml.crypto.enc); getInstance hands on to the provider's XMLEncryptionFactory service.
 */
public abstract class XMLEncryptionFactory {

  protected XMLEncryptionFactory() {
  }

  /** The factory the provider registers as "XMLEncryptionFactory." + mechanismType. */
  public static XMLEncryptionFactory getInstance(String mechanismType, Provider provider) {
    if (mechanismType == null || provider == null) {
      throw new NullPointerException("Arguments 'mechanismType' and 'provider' must not be null.");
    }
    Provider.Service s = provider.getService("XMLEncryptionFactory", mechanismType);
    if (s == null) {
      throw new NoSuchMechanismException(provider.getName() + " has no XMLEncryptionFactory for " + mechanismType);
    }
    try {
      return (XMLEncryptionFactory) s.newInstance(null);
    } catch (NoSuchAlgorithmException e) {
      throw new NoSuchMechanismException(e);
    }
  }

  /** The EncryptedData of the data; a CipherReference, if given, replaces the CipherValue. */
  public abstract EncryptedData newEncryptedData(ToBeEncrypted tbe, EncryptionMethod method,
      KeyInfo keyInfo, String type, CipherReference cipherReference);

  /** The EncryptedKey of the key, to be wrapped with the key its encrypt context selects. */
  public abstract EncryptedKey newEncryptedKey(Key key, EncryptionMethod method, KeyInfo keyInfo,
      CipherReference cipherReference);

  public abstract EncryptionMethod newEncryptionMethod(String algorithm, AlgorithmParameterSpec params)
      throws NoSuchAlgorithmException, InvalidAlgorithmParameterException;

  public abstract CipherReference newCipherReference(String uri, List transforms);

  /** The EncryptedData element of the DOM decrypt context. */
  public abstract EncryptedData unmarshalEncryptedData(XMLDecryptContext context) throws MarshalException;
}
