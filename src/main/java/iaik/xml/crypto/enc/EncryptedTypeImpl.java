/*
 * Holds the shared parts of an encrypted element and moves them between fields and DOM. One
 * constructor builds from the data to encrypt and a required encryption method, and wraps the
 * cipher reference in a new CipherData. The other wraps an existing node: putChildStructure files
 * each unmarshalled child into its field, and unmarshalAttributes reads Type. For marshalling,
 * getChildStructures lists the non-null children and marshalAttributes writes Type. Subclasses
 * call selectKey to get the encryption or decryption key from the context's KeySelector.
 */
package iaik.xml.crypto.enc;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dom.XencDOMStructure;

import java.security.Key;
import java.util.ArrayList;
import java.util.List;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.enc.CipherData;
import javax.xml.crypto.enc.EncryptedType;
import javax.xml.crypto.enc.EncryptionProperties;
import javax.xml.crypto.enc.ToBeEncrypted;
import javax.xml.crypto.enc.XMLEncryptionException;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Base of xenc:EncryptedData and xenc:EncryptedKey: the Type attribute and the EncryptionMethod,
 * KeyInfo, CipherData and EncryptionProperties children, and the key selection.
 */
public abstract class EncryptedTypeImpl extends XencDOMStructure implements EncryptedType {

  /** The data to encrypt; null once unmarshalled. */
  protected ToBeEncrypted tbe_;

  /**
   * Value of the Type attribute; null when absent, and passed to setAttribute as is.
   */
  protected String type_;

  protected EncryptionMethodImpl encryptionMethod_;

  protected KeyInfo keyInfo_;

  protected CipherDataImpl cipherData_;

  protected XMLStructure encryptionProperties_;

  protected EncryptedTypeImpl(Node node) {
    super(node);
  }

  protected EncryptedTypeImpl(ToBeEncrypted tbe, EncryptionMethodImpl encryptionMethod,
      KeyInfo keyInfo, EncryptionProperties encryptionProperties, String type,
      CipherReferenceImpl cipherReference) {
    // The method is the one required argument; every other one may be null.
    if (encryptionMethod == null) {
      throw new NullPointerException("Argument 'encryptionMethod' must not be null.");
    }
    tbe_ = tbe;
    encryptionMethod_ = encryptionMethod;
    keyInfo_ = keyInfo;
    encryptionProperties_ = encryptionProperties;
    type_ = type;
    // A CipherData is created whether or not cipherReference is null, so getCipherData returns
    // non-null for objects built here.
    cipherData_ = new CipherDataImpl(cipherReference);
  }

  public CipherData getCipherData() {
    return cipherData_;
  }

  /** The key the context's key selector gives for this element's KeyInfo and method. */
  protected Key selectKey(XMLCryptoContext context, boolean forEncrypt) throws XMLEncryptionException {
    // Precondition: the context must carry a KeySelector, since this method has no other way to
    // find a key.
    KeySelector selector = context.getKeySelector();
    if (selector == null) {
      throw new XMLEncryptionException("The context has no KeySelector.");
    }
    KeySelectorResult result;
    try {
      // The boolean picks the purpose: true gives ENCRYPT, false gives DECRYPT; KeyInfo may be
      // null and is passed on unchanged.
      result = selector.select(keyInfo_, forEncrypt ? KeySelector.Purpose.ENCRYPT
        : KeySelector.Purpose.DECRYPT, encryptionMethod_, context);
    } catch (KeySelectorException e) {
      throw new XMLEncryptionException("Cannot select the key. " + e.getMessage(), e);
    }
    // A null result and a result with a null key are both rejected, so callers of selectKey never
    // receive null.
    if (result == null || result.getKey() == null) {
      throw new XMLEncryptionException("The KeySelector gives no key.");
    }
    return result.getKey();
  }

  protected void marshalAttributes(DOMCryptoContext context, Element elem) throws MarshalException {
    super.marshalAttributes(context, elem);
    setAttribute(elem, "Type", type_);
  }

  protected void unmarshalAttributes(NamedNodeMap attributes, DOMCryptoContext context)
      throws MarshalException {
    super.unmarshalAttributes(attributes, context);
    type_ = attribute(attributes, "Type");
  }

  protected List getChildStructures() {
    List children = new ArrayList();
    // The list keeps this array order, EncryptionMethod, KeyInfo, CipherData,
    // EncryptionProperties, with null entries dropped rather than kept as gaps.
    Object[] all = { encryptionMethod_, keyInfo_, cipherData_, encryptionProperties_ };
    for (int i = 0; i < all.length; i++) {
      if (all[i] != null) {
        children.add(all[i]);
      }
    }
    return children;
  }

  /**
   * Children are matched by runtime type; a child of any other type leaves every field unchanged.
   */
  protected void putChildStructure(DOMStructure child) {
    if (child instanceof EncryptionMethodImpl) {
      encryptionMethod_ = (EncryptionMethodImpl) child;
    } else if (child instanceof KeyInfo) {
      keyInfo_ = (KeyInfo) child;
    } else if (child instanceof CipherDataImpl) {
      cipherData_ = (CipherDataImpl) child;
    }
  }
}
