/*
 * Chooses a key for XML Signature or XML Encryption processing from the hints in a KeyInfo
 * element. The public select wraps the KeyInfo in KeyInfoHints, which sorts its children by type
 * and follows RetrievalMethod references, refusing any URI it has already dereferenced. It then
 * asks the hint-specific select overloads in a fixed order, collects every non-null result, and
 * lets a final overload pick one, by default the first. Several overloads return null and serve as
 * hooks for subclasses. KeyFactory lookups for an algorithm URI go through XSecProvider's
 * delegation provider. Rejection messages from the X509Data path build up in failReason_ on the
 * same instance.
 */
package iaik.xml.crypto.utils;

import iaik.asn1.structures.Name;
import iaik.utils.RFC2253NameParserException;
import iaik.utils.Util;
import iaik.xml.crypto.XSecProvider;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.Data;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyName;
import javax.xml.crypto.dsig.keyinfo.KeyValue;
import javax.xml.crypto.dsig.keyinfo.RetrievalMethod;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.keyinfo.X509IssuerSerial;
import javax.xml.crypto.enc.XMLEncryptionException;
import javax.xml.crypto.enc.dom.DOMDecryptContext;
import javax.xml.crypto.enc.keyinfo.AgreementMethod;
import javax.xml.crypto.enc.keyinfo.EncryptedKey;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class KeySelectorImpl extends KeySelector {

  /**
   * Starts empty; the X509Data path appends a message for each failed check and sets it to null
   * when a certificate passes, so its text can span several select calls on this instance.
   */
  protected String failReason_ = "";

  public KeySelectorImpl()  {
  }

  /**
   * Result order is: subclass hook on the hints, then EncryptedKey and AgreementMethod (only when
   * the method has no KeyFactory), then KeyValue, the first X509Data that yields a key, and the
   * RetrievalMethod certificate. The no-KeyInfo fallback runs only when all of these gave nothing.
   * With the default chooser, the earliest non-null entry wins.
   */
  public final KeySelectorResult select (KeyInfo keyInfo, Purpose purpose, AlgorithmMethod method, XMLCryptoContext context)
      throws KeySelectorException {

    List resultList = new ArrayList ();
    // A null keyInfo gives hints with no content, so every hint branch below is skipped and only
    // the hook and fallback can produce a key.
    KeyInfoHints hints = newKeyInfoHints (keyInfo, context);
    KeySelectorResult selectedKey = select(hints, purpose, method, context);
    if (selectedKey!=null) {
      resultList.add (selectedKey);
    }

    KeyFactory kf = null;
    try {
      // getKeyFactoryInstance returns null when the method or its URI is null and throws when no
      // provider knows the URI; either way kf stays null and the wrapped-key hints are tried.
      kf = getKeyFactoryInstance (method, keySelectorPurpose2DelegationPurpose (purpose));
    }
    catch (NoSuchAlgorithmException e) {
      // KeyFactory not registered by us, ignore..
    }

    if (kf==null) {
      // EncryptedKey & AgreementMethod are only evaluated if no KeyFactory is available for the method
      if (hints.encryptedKey_!=null) {
        selectedKey = select (hints.encryptedKey_, purpose, method, context);
        if (selectedKey!=null) {
          resultList.add (selectedKey);
        }
      }
      if (hints.agreementMethod_!=null) {
        selectedKey = select (hints.agreementMethod_, purpose, method, context);
        if (selectedKey!=null) {
          resultList.add (selectedKey);
        }
      }
    }

    if (hints.keyValue_!=null) {
      selectedKey = select (hints.keyValue_, purpose, method, context);
      if (selectedKey!=null) {
        resultList.add (selectedKey);
      }
    }

    if (!hints.x509Data_.isEmpty()) {
      // stop at the first X509Data that yields a key
      selectedKey = null;
      // The loop condition stops at the first X509Data whose select returns a key; later X509Data
      // elements are not examined.
      for (Iterator iter = hints.x509Data_.iterator(); iter.hasNext() && selectedKey==null; ) {
        X509Data x509Data = (X509Data) iter.next ();
        selectedKey = select (x509Data, purpose, method, context);
        if (selectedKey!=null) {
          resultList.add (selectedKey);
        }
      }
    }

    if (hints.rawCert_!=null) {
      selectedKey = select (hints.rawCert_, purpose, method, context);
      if (selectedKey!=null) {
        resultList.add (selectedKey);
      }
    }

    // nothing found from the hints: fall back to a selection without KeyInfo
    if (resultList.isEmpty ()) {
      // Reached only when every hint gave null, for example with a null KeyInfo.
      selectedKey = select (purpose, method, context);
      if (selectedKey!=null) {
        resultList.add (selectedKey);
      }
    }

    // end of incoming selections
    return select (hints, (KeySelectorResult[]) resultList.toArray(new KeySelectorResult [resultList.size()]));
  }

  /**
   * Maps VERIFY and ENCRYPT to the PUBLIC key factory purpose, and SIGN and DECRYPT to PRIVATE.
   * Any other value, including null, throws a KeySelectorException.
   */
  protected XSecProvider.Purpose keySelectorPurpose2DelegationPurpose (Purpose keySelectorPurpose)
      throws KeySelectorException {

    XSecProvider.Purpose delegationPurpose = null;
    if (keySelectorPurpose==Purpose.VERIFY || keySelectorPurpose==Purpose.ENCRYPT)
      delegationPurpose = XSecProvider.Purpose.KeyFactoryPurpose.PUBLIC;
    else if (keySelectorPurpose==Purpose.SIGN || keySelectorPurpose==Purpose.DECRYPT)
      delegationPurpose = XSecProvider.Purpose.KeyFactoryPurpose.PRIVATE;
    else
      throw new KeySelectorException ("Unknown Purpose:"+keySelectorPurpose);

    return delegationPurpose;
  }


  /**
   * Overridable, so subclasses can supply their own KeyInfoHints subclass.
   */
  protected KeyInfoHints newKeyInfoHints (KeyInfo keyInfo, XMLCryptoContext context) throws KeySelectorException {
    // factory method for test cases
    return new KeyInfoHints (keyInfo, context);
  }


  /**
   * Hook that returns null here; a subclass can inspect all hints, such as the KeyName. Its result
   * is added first, so the default chooser prefers it.
   */
  protected KeySelectorResult select (KeyInfoHints keyInfoHints,
                                      Purpose purpose,
                                      AlgorithmMethod method,
                                      XMLCryptoContext context) throws KeySelectorException {
    return null;
  }


  /**
   * Decrypts the wrapped key with a nested DOMDecryptContext built on the outer context's
   * KeySelector, so the key-encryption key is found by the same selector. The hint must be a
   * DOMStructure so its element can serve as the context node.
   */
  protected KeySelectorResult select (EncryptedKey hint,
                                      Purpose purpose,
                                      AlgorithmMethod method,
                                      XMLCryptoContext context)  throws KeySelectorException {

    KeySelector keySelector = context.getKeySelector ();
    Element kiElem = (Element) ((DOMStructure) hint).getNode();
    // The nested context resolves URIs as the outer one does and finds the Ids registered there.
    DOMDecryptContext dcContext = new DOMDecryptContext (keySelector, kiElem) {
      // Looks the Id up in the nested context first and falls back to the outer context only when
      // nothing is found there and the outer context is a DOMCryptoContext.
      public Element getElementById (String id) {
        Element elem = super.getElementById (id);
        return elem != null || !(context instanceof DOMCryptoContext) ? elem : ((DOMCryptoContext) context).getElementById (id);
      }
    };
    // Copying the base URI and dereferencer lets relative URIs inside the EncryptedKey resolve as
    // they would in the outer document.
    dcContext.setBaseURI (context.getBaseURI ());
    dcContext.setURIDereferencer (context.getURIDereferencer ());

    java.security.Key encKey;
    try {
      // Decryption errors are rethrown as KeySelectorException, so a bad EncryptedKey aborts the
      // whole selection instead of being skipped.
      encKey = hint.decryptKey (dcContext, method);
    }
    catch (XMLEncryptionException xee) {
      throw new KeySelectorException ("Failed to decrypt EncryptedKey. "+xee.getMessage(), xee);
    }
    return new KeySelectorResultImpl (encKey);
  }

  /**
   * Hook that returns null here; subclasses can derive a key from the AgreementMethod.
   */
  protected KeySelectorResult select (AgreementMethod hint,
                                      Purpose purpose,
                                      AlgorithmMethod method,
                                      XMLCryptoContext context)  throws KeySelectorException {
    return null;
  }

  /**
   * Accepts only null, VERIFY or ENCRYPT. It converts the embedded certificates, checks each
   * candidate's public key against the method and the KeyInfo subject, issuer and serial entries,
   * and returns the first candidate that passes, together with all certificates and CRLs. Every
   * failure appends to failReason_.
   */
  protected KeySelectorResult select (X509Data hint,
                                      Purpose purpose,
                                      AlgorithmMethod signatureMethod,
                                      XMLCryptoContext context)  throws KeySelectorException {

    if (purpose==null || purpose==Purpose.VERIFY || purpose==Purpose.ENCRYPT) {
      if (hint != null) {

        //------- Logic to recover Certificates stored.
        // The certificates
        List certs = new ArrayList ();
        List crls = new ArrayList ();
        X509Certificate signCert = null;
        X509Certificate eeCert = null;
        X509Certificate anchorCert = null;

        List list = hint.getContent ();
        List issuerNamesPlain = new ArrayList ();
        List subjectNamesPlain = new ArrayList ();
        List publicKeys = new ArrayList ();

        // Sorts the X509Data content by runtime type. X509SKI arrives as byte[] and subject names
        // as String; any other type is ignored.
        for (Iterator it=list.iterator() ; it.hasNext() ; ) {
          Object obj = it.next ();
          if (obj instanceof X509Certificate) {
            certs.add (obj);
          }
          else if (obj instanceof X509CRL) {
            crls.add (obj);
          }
          else if (obj instanceof String) { //subjectName
            subjectNamesPlain.add (obj);
          }
          else if (obj instanceof byte[]) { //SKI (as DER encoded byte [])
            publicKeys.add (obj);
          }
          else if (obj instanceof X509IssuerSerial) {// issuerName
            issuerNamesPlain.add (obj);
          }
        }
        String[] subjectNames = new String[subjectNamesPlain.size()];
        subjectNamesPlain.toArray(subjectNames);

        X509IssuerSerial[] issuerNames = new X509IssuerSerial[issuerNamesPlain.size()];
        issuerNamesPlain.toArray(issuerNames);

        Object[] publicKeysObjs = new Object[publicKeys.size()];

        //------- Any certs in KeyInfo, then we have public key
        if (!certs.isEmpty()) {
          X509Certificate[] chain = new X509Certificate[certs.size ()];
          certs.toArray (chain);
          // Emptied here and then reassigned below to the converted certificates, which the result
          // reports.
          certs.clear (); // we use it to hold converted certs..
          iaik.x509.X509Certificate[] iaikChain;
          Iterator /*<iaik.x509.X509Certificate>*/ it = null;

          try {
            // A CertificateException from conversion or arrangement ends this X509Data with null
            // and a failure message.
            iaikChain = Util.convertCertificateChain (chain);

            iaik.x509.X509Certificate[] sortedChain = Util.arrangeCertificateChain (iaikChain, false);
            // Without a single chain, every certificate becomes a candidate. With a chain, only
            // its first element is tested, but the result still carries the whole arranged chain.
            if (sortedChain==null) {
              // no chain could be built: check every certificate
              certs = Arrays.asList (iaikChain);
              it = certs.iterator();
            }
            else {
              // chain built: only the first certificate of the chain is checked
              it = Collections.nCopies (1, sortedChain[0]).iterator();
              certs = Arrays.asList (sortedChain);
            }
          }
          catch (CertificateException ce) {
            failReason_ += "Error parsing certificate(s) in KeyInfo. ";
            return null;
          }

          // Only matters when several candidates are tried. If the first candidate fails the name
          // checks, a later one is accepted only if its public key equals the earlier one. For
          // example, two unrelated certificates with different keys where the first has the wrong
          // subject end with null.
          PublicKey lastPublicKey = null;
          for ( ; it.hasNext() ; ) {
            iaik.x509.X509Certificate cert = (iaik.x509.X509Certificate) it.next();

            PublicKey publicKey = cert.getPublicKey ();
            KeyFactory keyFactory;
            try {
              // The factory is looked up again for each candidate. With no factory for the method
              // URI, the whole X509Data is rejected.
              keyFactory = getKeyFactoryInstance (signatureMethod, keySelectorPurpose2DelegationPurpose(purpose));
            }
            catch (NoSuchAlgorithmException nsae) {
              failReason_ += "Could not find KeyFactory for \""+signatureMethod.getAlgorithm ()+"\". ";
              return null;
            }

            boolean check = true;
            try {
              // The translated key is discarded; the call only tests whether the certificate key
              // fits the method, and InvalidKeyException rejects the X509Data.
              keyFactory.translateKey (publicKey);

              // and now as we are here we can check for identical public keys in different certificates...
              if (lastPublicKey != null) {
                if (!publicKey.equals (lastPublicKey)) {
                  failReason_ += "Two different certificates in KeyInfo neither belong to the same chain, nor contain the same public key. " ;
                  return null;
                }
              }
              lastPublicKey = publicKey;
            }
            catch (InvalidKeyException ike) {
              failReason_ += "Public key in certificate does not match signature method. ";
              failReason_ += "Invalid key for signature method \""+signatureMethod.getAlgorithm ()+"\". ";
              return null;
            }

            // Each X509SubjectName must equal the certificate's RFC 2253 SubjectDN. check stays
            // false after the first mismatch, yet the loop continues, adding one message per
            // mismatched name. A parse error only appends a message and leaves check as it was.
            if (subjectNames!=null && subjectNames.length > 0) { // optional

              // every subject name must equal the RFC 2253 form of the SubjectDN
              try {
                for (int n=0; n<subjectNames.length; n++) {
                  String subjectName = subjectNames[n];
                  check &= matchSubjectDN (cert, subjectName);
                  if (!check) {
                    failReason_ += "KeyInfo X509SubjectName ("+subjectName+") does not match SubjectDN ("+getSubjectDN (cert)+") of KeyInfo X509Certificate. "
                        +"Any X509IssuerSerial, X509SKI, and X509SubjectName elements that appear MUST refer to the certificate or certificates "
                        +"containing the validation key.";
                    //no break;
                  }
                }
              }
              catch (RFC2253NameParserException rfcNpe) {
                failReason_ += "Error parsing SubjectDN of certificate in KeyInfo. ";
              }
            }

            // issuerNameMatch accumulates, so after one issuer mismatch the message is appended
            // again for every later entry. A serial-number mismatch forces check false and stops
            // the loop. A parse error appends a message without changing check.
            if (issuerNames!=null && issuerNames.length > 0) { // optional,

              try {
                boolean issuerNameMatch = true;

                for (int n=0; n<issuerNames.length; n++) {
                  X509IssuerSerial issuerSerial = issuerNames[n];

                  issuerNameMatch &= matchIssuerDN(cert, issuerSerial);
                  if (!issuerNameMatch) {
                    failReason_ += "KeyInfo X509IssuerName does not match IssuerDN of KeyInfo X509Certificate. ";
                  }
                  check &= issuerNameMatch;

                  if (!matchIssuerSN(cert, issuerSerial)) {
                    failReason_ += "KeyInfo X509SerialNumber does not match serial number of KeyInfo X509Certificate. ";
                    check = false; // force to never match again..
                    break;
                  }
                }
              }
              catch (RFC2253NameParserException rfcNpe) {
                failReason_ += "Error parsing IssuerDN of certificate in KeyInfo. ";
              }
            }

            // The returned key is the untranslated certificate key, not the one the KeyFactory
            // produced.
            if (check) {
              failReason_ = null; // it is ok
              return new X509KeySelectorResultImpl (publicKey, certs, crls);
            }
          } // for all certs..
        } // !!any certs in hint
        else {
          // With CRLs but no certificate, this still returns null; the CRLs are not returned.
          failReason_ += "No certificate included in X509Data. ";
          // do nothing: there may be CRLs ...
        }
      }
      else {
        failReason_ += "No X509Data included in KeyInfo. ";
      }
    }
    else {
      failReason_ += "This KeySelector only supports "+Purpose.VERIFY+" and "+Purpose.ENCRYPT+". ";
    }
    return null;
  }

  protected boolean matchIssuerSN(X509Certificate cert, X509IssuerSerial issuerSerial) {
    // Compares serial numbers with BigInteger.equals, that is, by numeric value.
    return (issuerSerial.getSerialNumber ()).equals (cert.getSerialNumber());
  }

  protected static String getSubjectDN (X509Certificate cert) throws RFC2253NameParserException {
    // Casts to iaik Name to get the RFC 2253 text, so the certificate must report its DN as that
    // type, as the converted certificates passed from select do.
    Name iaikName = (Name) cert.getSubjectDN();
    return iaikName.getRFC2253String ();
  }

  protected static boolean matchSubjectDN (X509Certificate cert, String subjectName)
      throws RFC2253NameParserException {
    // Plain string equality, so any difference in the RFC 2253 text, such as spacing or attribute
    // case, counts as a mismatch.
    return subjectName.equals (getSubjectDN(cert));
  }

  protected boolean matchIssuerDN(iaik.x509.X509Certificate cert, X509IssuerSerial issuerSerial)
      throws RFC2253NameParserException {

    // Same cast and RFC 2253 conversion as getSubjectDN, applied to the issuer, then compared by
    // exact string equality with the X509IssuerName.
    Name iaikName = (Name) cert.getIssuerDN();
    String issuerName = iaikName.getRFC2253String ();
    return (issuerSerial.getIssuerName ()).equals (issuerName);
  }



  protected KeySelectorResult select (KeyValue hint,
                                      Purpose purpose,
                                      AlgorithmMethod method,
                                      XMLCryptoContext context) throws KeySelectorException {

    // A null purpose, unlike in the X509Data path, yields null here without an exception.
    if (hint!=null && (purpose==Purpose.VERIFY || purpose==Purpose.ENCRYPT)) {
      PublicKey publicKey = null;
      try {
        publicKey = hint.getPublicKey ();
        KeyFactory kf = getKeyFactoryInstance (method, keySelectorPurpose2DelegationPurpose (purpose));
        // The translated key is returned, so the result has the form the method's delegated
        // KeyFactory expects.
        Key key = kf.translateKey (publicKey);
        return new KeySelectorResultImpl (key);
      }
      catch (InvalidKeyException ike) {
        // wrong key
      }
      catch (NoSuchAlgorithmException nsae) {
        // wrong algorithm
      }
      catch (KeyException ke) {
        // InvalidKeyException is a KeyException, so the catch order matters: a key that does not
        // fit the method gives null, while other KeyExceptions, such as failing to read the
        // KeyValue, abort the selection.
        throw new KeySelectorException ("Failed to get public key from KeyValue. "+ke.getMessage(), ke);
      }
    }
    return null;
  }


  /**
   * Handles the certificate fetched through a RetrievalMethod. Its key is translated by the
   * method's KeyFactory, and a key or algorithm mismatch gives null instead of an exception.
   */
  protected KeySelectorResult select (X509Certificate hint,
                                      Purpose purpose,
                                      AlgorithmMethod method,
                                      XMLCryptoContext context) throws KeySelectorException {

    if (purpose != Purpose.VERIFY && purpose != Purpose.ENCRYPT)
      return null;

    if (hint != null) {
      PublicKey publicKey = null;
      try {
        KeyFactory kf = getKeyFactoryInstance (method, keySelectorPurpose2DelegationPurpose (purpose));
        publicKey = (PublicKey) kf.translateKey (hint.getPublicKey());
      }
      catch (InvalidKeyException ike) {
        // wrong key
        return null;
      }
      catch (NoSuchAlgorithmException nsae) {
        // wrong algorithm
        return null;
      }

      List crls = null;
      // A one-element immutable list; with crls null, the result's getCRLs returns an empty list.
      List certs = Collections.nCopies (1, hint);

      // TODO: possibility to get also CRLs here...
      return new X509KeySelectorResultImpl (publicKey, certs, crls);
    }
    return null;
  }


  /**
   * Default chooser: returns the first choice, or null when there are none. Priority therefore
   * follows the order in which the public select added results; override to apply another policy.
   */
  protected KeySelectorResult select (KeyInfoHints hints, KeySelectorResult[] choices) {
    if (choices.length==0) {
      return null;
    }
    else {
      return choices[0];
    }
  }


  /**
   * Hook for selection without any KeyInfo hint; returns null here.
   */
  protected KeySelectorResult select (Purpose purpose, AlgorithmMethod method,
                                      XMLCryptoContext context) throws KeySelectorException {
    return null;
  }
  
  /**
   * Returns null after a successful X509Data match, otherwise the messages accumulated so far.
   */
  public String getFailReason () {
    return failReason_;
  }

  /**
   * Returns null when the method or its algorithm URI is null. Otherwise it uses the delegation
   * provider registered for "KeyFactory." plus the URI and purpose, or any installed provider when
   * none is registered. KeyFactory.getInstance throws NoSuchAlgorithmException when the URI is
   * unknown.
   */
  protected KeyFactory getKeyFactoryInstance(AlgorithmMethod algorithmMethod, XSecProvider.Purpose purpose)
      throws NoSuchAlgorithmException {
    KeyFactory kf = null;
    if (algorithmMethod!=null) {
      String algURI = algorithmMethod.getAlgorithm();
      if (algURI != null) {
        Provider provider = XSecProvider.getDelegationProvider ("KeyFactory."+algURI, purpose);
        if (provider != null) {
          try {
            kf = KeyFactory.getInstance (algURI, provider);
          }
          catch (NoSuchMethodError nsme) {
            try {
              // VMs without getInstance(String, Provider): Java 1.3 and below
              kf = KeyFactory.getInstance (algURI, provider.getName());
            }
            catch (NoSuchProviderException npe) {
              final NoSuchProviderException cause = npe;
              // Anonymous subclass that exposes the NoSuchProviderException through getCause.
              throw new NoSuchAlgorithmException
                  ("Delegation for \""+algURI +"\" for Provider \""+provider.getName()
                    +"\" in jdk 1.3 or earlier invalid. Provider has to be registered "+cause.getMessage ()) {
                public Throwable getCause () {
                  return cause;
                }
              };
            }
          }
        }
        else {

          // if no provider found, instantiate without provider name, using an installed provider
          if (kf==null) {
            // This check is always true here because this branch runs only when no delegation
            // provider was found.
            kf = KeyFactory.getInstance(algURI);
          }
        }
      }
    }
    return kf;
  }


  /**
   * Mutable holder for a single key, used for keys from EncryptedKey and KeyValue.
   */
  public static class KeySelectorResultImpl implements KeySelectorResult {
    protected java.security.Key key_;

    public KeySelectorResultImpl () {
    }
    public KeySelectorResultImpl (Key key) {
      key_ = key;
    }

    public java.security.Key getKey() {
      return key_;
    }
    public void setKey(java.security.Key key) {
      key_ = key;
    }
  }

  /**
   * Result for certificate-based selection: the key plus the certificates and CRLs it came from.
   */
  public static class X509KeySelectorResultImpl implements X509KeySelectorResult {
    protected java.security.Key key_;
    protected List certificates_;
    protected List crls_;

    public X509KeySelectorResultImpl (Key key, List certificates_, List crls_) {
      this.key_ = key;
      this.certificates_ = certificates_;
      this.crls_ = crls_;
    }

    public java.util.List getCertificates() {
      // A read-only view of the stored list, not a copy; a null list reads as an empty one.
      return certificates_ == null ? Collections.EMPTY_LIST : Collections.unmodifiableList (certificates_);
    }

    public List getCRLs () {
      return crls_ == null ? Collections.EMPTY_LIST : Collections.unmodifiableList (crls_);
    }

    public Key getKey () {
      return key_;
    }
  }


  /**
   * KeyInfo wrapper that pre-sorts the children. The single-valued fields keep the last child of
   * their type, while every X509Data is kept in document order. Content and marshalling are
   * delegated to the wrapped KeyInfo.
   */
  public static class KeyInfoHints implements KeyInfo {
    // one of each type
    protected EncryptedKey encryptedKey_ = null;
    protected AgreementMethod agreementMethod_ = null;
    protected KeyValue keyValue_ = null;
    protected KeyName keyName_ = null;
    // (more than ...) one of each type
    protected List x509Data_ = new ArrayList ();
    protected X509Certificate rawCert_ = null;

    private KeyInfo keyInfo;
    /**
     * URIs this instance has dereferenced, used to refuse a second dereference of the same URI.
     */
    private List dereferencedUris = new ArrayList ();

    public KeyInfoHints (KeyInfo keyInfo, XMLCryptoContext context) throws KeySelectorException {
      // All hints keep their defaults and keyInfo stays null, so the public select finds nothing
      // to evaluate.
      if (keyInfo == null) {
        // TODO: try to obtain key info from context based on KeyName or SKI...
        return;
      }
      this.keyInfo = keyInfo;
      // list of Types contained by the KeyInfo element
      init(context);
    }

    /**
     * Runs after keyInfo is set because getContent delegates to it; RetrievalMethod children are
     * resolved during this pass.
     */
    protected void init(XMLCryptoContext context) throws KeySelectorException {
      List list = getContent ();
      for (Iterator it=list.iterator(); it.hasNext();) {
        XMLStructure xmlStruct = (XMLStructure) it.next();
        collectKeyInfo (xmlStruct, context);
      }
    }


    protected KeyName getKeyName () {
      return keyName_;
    }
    /**
     * Types not listed, and X509Certificate, are ignored. A RetrievalMethod is resolved at once,
     * so its target lands in the same fields, and a later child of the same type overwrites it.
     */
    protected void collectKeyInfo (XMLStructure xmlStruct, XMLCryptoContext context) throws KeySelectorException {
      if (xmlStruct instanceof EncryptedKey) {
        encryptedKey_ = (EncryptedKey) xmlStruct;
      }
      else if (xmlStruct instanceof AgreementMethod) {
        agreementMethod_ =  (AgreementMethod) xmlStruct;
      }
      else if (xmlStruct instanceof KeyValue) {
        keyValue_ = (KeyValue) xmlStruct;
      }
      else if (xmlStruct instanceof KeyName) {
        keyName_ = (KeyName) xmlStruct;
      }
      else if (xmlStruct instanceof X509Data) {
        x509Data_.add(xmlStruct);
      }
      else if (xmlStruct instanceof RetrievalMethod) {
        dereferenceRetrievalMethod ((RetrievalMethod) xmlStruct, context);
      }
    }

    // Retrieval method may point to a raw certificate or to another
    // KeyInfo child, which is collected again...
    protected void dereferenceRetrievalMethod(RetrievalMethod method, XMLCryptoContext context) throws KeySelectorException {

      // Checked before dereferencing, so two RetrievalMethods with the same URI, whether in a
      // cycle or as siblings, make the second one throw.
      checkDereferencedURIsForDosPrevention (method.getURI(), context);
      if (X509Data.RAW_X509_CERTIFICATE_TYPE.equals(method.getType ())) {
        Data data;
        try {
          data = method.dereference(context);
        }
        catch (URIReferenceException ure) {
          throw new KeySelectorException ("Failed to get certificate from RetrievalMethod, "+ure.getMessage(), ure);
        }
        // A raw certificate reference must dereference to an octet stream; node-set data is
        // rejected below.
        if (data instanceof OctetStreamData) {

          InputStream in = ((OctetStreamData) data).getOctetStream();
          String certType = "X.509";
          try {

            CertificateFactory certFac = null;
            // Looks up a delegation provider for "CertificateFactory.X.509" with no purpose; when
            // there is none, certFac stays null and an installed provider is used.
            Provider provider = XSecProvider.getDelegationProvider ("CertificateFactory."+certType, null);
            if (provider != null) {
              try {
                certFac = CertificateFactory.getInstance (certType, provider);
              }
              catch (NoSuchMethodError nsme) {
                try {
                  // VMs without getInstance(String, Provider): Java 1.3 and below
                  certFac = CertificateFactory.getInstance (certType, provider.getName());
                }
                catch (NoSuchProviderException npe) {
                  final NoSuchProviderException cause = npe;
                  throw new NoSuchAlgorithmException
                      ("Delegation provider not registered, any more.") {
                    public Throwable getCause () {
                      return cause;
                    }
                  };
                }
              }
            }
            if (certFac == null) {
              certFac = CertificateFactory.getInstance(certType);
            }
            // A later raw-certificate RetrievalMethod overwrites an earlier one.
            rawCert_ = (X509Certificate) certFac.generateCertificate(in);
          }
          catch (CertificateException ce) {
            throw new KeySelectorException ("The RetrievalMethod is of Type='"
                +X509Data.RAW_X509_CERTIFICATE_TYPE+"'. Therefore, the dereferenced data must " +
                                            "be a valid certificate. "+ce.getMessage(), ce);
          }
          catch(NoSuchAlgorithmException e) {
            throw new KeySelectorException ("No provider found for '"+certType+"'. "+e.getMessage(), e);
          }
        }
        else {
          throw new KeySelectorException ("The RetrievalMethod is of Type='"
              +X509Data.RAW_X509_CERTIFICATE_TYPE+"'. Therefore, the dereferenced data must be a valid certificate.");
        }
      }
      else {
        Data data;
        try {
          data = method.dereference(context);
        }
        catch (URIReferenceException ure) {
          throw new KeySelectorException ("Failed to dereference RetrievalMethod."+ure.getMessage(), ure);
        }

        Document document;
        // For node-set data, the first element node is used; it is imported into a new document
        // under a new ds:KeyInfo element so it can be unmarshalled as KeyInfo content.
        if (data instanceof NodeSetData) {
          Element elem = null;
          for (Iterator iter = ((NodeSetData) data).iterator(); iter.hasNext() && elem==null; ) {
            Node node = (Node) iter.next();
            if (node.getNodeType() == Node.ELEMENT_NODE) {
              elem = (Element) node;
            }
          }
          if (elem!=null) {
            try {
              document = DOMUtils.newDocument(new Boolean(true), null, null);
            }
            catch (ParserConfigurationException pce) {
              throw new KeySelectorException ("Failed to dereference RetrievalMethod."+pce.getMessage(), pce);
            }
            Node keyInfoNode = document.createElementNS(XMLSignature.XMLNS, "KeyInfo");
            document.appendChild (keyInfoNode);

            keyInfoNode.appendChild (document.importNode (elem, true));
          }
          else {
            throw new KeySelectorException ("Dereferencing RetrievalMethod did not return an XML element.");
          }
        }
        else {
          try {
            // Any data that is not a node set is taken as an octet stream and parsed as a whole
            // XML document.
            OctetStreamData octetData = (OctetStreamData) data;
            document = DOMUtils.parse(octetData.getOctetStream (), octetData.getURI(), null, context);
          }
          catch (SAXException se) {
            throw new KeySelectorException ("Failed to parse Document dereferenced from RetrievalMethod."+se.getMessage(), se);
          }
          catch (IOException ioe) {
            throw new KeySelectorException ("Failed to parse Document dereferenced from RetrievalMethod."+ioe.getMessage(), ioe);
          }
          catch (ParserConfigurationException pce) {
            throw new KeySelectorException ("Failed to dereference RetrievalMethod."+pce.getMessage(), pce);
          }

          // wrap the document element into a KeyInfo element:
          Node keyInfoNode = document.createElementNS(XMLSignature.XMLNS, "KeyInfo");
          Element kiElem = document.getDocumentElement ();
          // The old root has to be detached before it can be appended under the new KeyInfo root,
          // because a document may have only one element child.
          document.replaceChild (keyInfoNode, kiElem);
          keyInfoNode.appendChild (kiElem);
        }
        // Now we have the referenced KeyInfo type in a document w/ 2 levels...
        KeyInfo referencedKeyInfo;

        try {
          // Requires a DOMCryptoContext; a wrong context or a result that is not a KeyInfo gives a
          // ClassCastException, which is rethrown as a KeySelectorException.
          referencedKeyInfo = (KeyInfo) iaik.xml.crypto.dom.DOMStructure.getInstance(document.getDocumentElement (), (DOMCryptoContext) context);
        }
        catch (MarshalException me) {
          throw new KeySelectorException ("Failed to unmarshal KeyInfo type from dereferenced RetrievalMethod."+me.getMessage(), me);
        }
        catch (ClassCastException me) {
          throw new KeySelectorException ("Failed to unmarshal KeyInfo type from dereferenced RetrievalMethod."+me.getMessage(), me);
        }

        List /*XMLStructure*/ list = referencedKeyInfo.getContent();
        if (!list.isEmpty()) {
          // Only the first child is collected. If it is another RetrievalMethod, collection
          // recurses, and a chain A to B to A fails at the second A through the URI check.
          XMLStructure xmlStruct = (XMLStructure) list.get(0);
          collectKeyInfo (xmlStruct, context);
        }
        else {
          throw new KeySelectorException ("Dereferencing RetrievalMethod did not return an KeyInfo element.");
        }
      }
    }

    /**
     * Throws with every URI seen so far plus the repeated one; otherwise it records the URI for
     * this KeyInfoHints instance.
     */
    protected void checkDereferencedURIsForDosPrevention (String referencedUri, XMLCryptoContext context)
        throws KeySelectorException {

      if (dereferencedUris.contains (referencedUri)) {
        Iterator it = dereferencedUris.iterator();
        String uriList = "";
        while (it.hasNext()) {
          uriList += it.next()+", ";
        }
        uriList += referencedUri;
        throw new KeySelectorException ("The URIs \""+uriList+"\" are suspected to introduce " +
            "cyclic dereferencing of Retrieval methods");
      }
      else {
        // next iteration...
        dereferencedUris.add(referencedUri);
      }
    }


    /*
     * Wrapper methods
     */

    public java.util.List getContent() {
      // Reads the wrapped KeyInfo, which is null when the constructor got a null KeyInfo.
      return keyInfo.getContent();
    }

    public String getId() {
      return keyInfo.getId();
    }

    public boolean isFeatureSupported(String feature) {
      return keyInfo.isFeatureSupported(feature);
    }

    public void marshal(XMLStructure parent, XMLCryptoContext context) throws MarshalException {
      keyInfo.marshal (parent, context);
    }
  }
}
