/*
 * Registers a JCA provider that maps XML Signature and XML Encryption algorithm URIs to proxy
 * classes, and decides for each algorithm which installed provider should do the real work. A
 * static table built at class load holds the URI entries. Each constructed provider copies that
 * table into its own properties, along with the DOM factory entries, and the last one constructed
 * becomes the shared singleton. addAsProvider installs that provider just ahead of any provider
 * named XMLDSig, then installs the IAIK provider by a path chosen from the Java version.
 * getDelegationProvider resolves a provider from the per-class-loader overrides set by
 * setDelegationProvider, then the static table, then the IAIK provider, while system properties
 * and class loading pass through optional hooks.
 */
package iaik.xml.crypto;

import iaik.security.provider.IAIK;
import iaik.xml.crypto.alg.NoSuchAlgorithmWithCauseException;
import iaik.xml.crypto.dom.XencDOMStructure;
import iaik.xml.crypto.dom.XmldsigDOMStructure;
import iaik.xml.crypto.dsig.XMLSignatureImpl;
import iaik.xml.crypto.dsig.XMLSignatureProcessingHook;
import iaik.xml.crypto.utils.URIDereferencerImpl;

import java.net.URLEncoder;
import java.security.AccessController;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivilegedAction;
import java.security.Provider;
import java.security.Security;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.xml.crypto.URIDereferencer;

public class XSecProvider extends Provider {

  /**
   * Serial version UID.
   */
  private static final long serialVersionUID = 792297497718779359L;

  /**
   * Delegations are kept per thread context class loader, so each loader sees its own overrides.
   * Weak keys let an entry vanish once its loader is collected. The delegation getter and setters
   * that read and change these maps are synchronized.
   */
  private static final Map delegationsByLoader = new WeakHashMap();

  public static final String NAME = "XSECT";
  public static final String DOM = "DOM";
  
  private static boolean optionalClassLoadingEnabled = true;

  
  /**
   * Once set through setSysPropertyHook, every getSysProperty and setSysProperty call goes to this
   * hook instead of the System properties. That includes the Java version reads in addAsProvider
   * and the flags read by preferIAIKoverJCA and the two late-instantiation methods.
   */
  public interface SysPropertyHook {
    public String setProperty(String key, String value);
    
    public String getProperty(String key, String defaultValue);
  }


  /**
   * When set through setClassForNameHook, classForName passes each name here instead of calling
   * Class.forName, so the caller decides which loader finds optional classes such as the XAdES
   * probe in the constructor.
   */
  public interface ClassForNameHook {
    public Class forName(String className) throws ClassNotFoundException;
  }


  /**
   * Name to denote the first Provider which implements a given
   * Service.
   * 
   * @see #PFirstProviderFound
   */
  public static final String FirstProviderFound = "";


  /**
   * Simple {@link Provider} subclass, instance to denote the first Provider which implements a
   * given Service.
   */
  public static final Provider PFirstProviderFound = new Provider(FirstProviderFound, 0, null) {};
  

  /**
   * Created anew by each constructor and returned unchanged by getURIDereferencer, so each
   * provider instance has its own dereferencer.
   */
  private URIDereferencer uriDereferencer;

  /**
   * Filled once in the static block and shared by all instances. Each constructor copies it into
   * the provider's properties, getDelegationProvider uses it as a membership test, and
   * setJDKsXercesXalan replaces its XSLT entry in place.
   */
  private static final Map defaultDelegations;
  
  /**
   * Stays null until addAsProvider obtains the IAIK provider. getDelegationProvider consults it
   * only when it is non-null, so without addAsProvider lookups never fall back to IAIK.
   */
  private static Provider iaikProvider;
  
  static {
    
    // Printed to standard error once, when the class is initialized.
    System.err.println(
      "***                                                                       ***\n" +
      "***          Welcome to the IAIK XML Security Toolkit (XSECT)             ***\n" +
      "***                                                                       ***\n" +
      "*** This version of  XSECT  and all included IAIK basic crypto libraries  ***\n" +
      "*** is licensed for use within the MOA  context only.  Any other use of   ***\n" +
      "*** of this software is prohibited.                                       ***\n" +
      "*** For more details please see http://products.example/.                 ***\n" +
      "***                                                                       ***\n");
    
    Map dm = new HashMap();

    dm.put("TransformService.http://www.w3.org/2000/09/xmldsig#base64", 
    "iaik.xml.crypto.alg.transform.Base64TransformService");

    dm.put("TransformService.http://www.w3.org/2000/09/xmldsig#enveloped-signature", 
    "iaik.xml.crypto.alg.transform.EnvelopedSignatureTransformService");

    dm.put("TransformService.http://www.w3.org/TR/1999/REC-xpath-19991116", 
    "iaik.xml.crypto.alg.transform.XPathTransformService");

    dm.put("TransformService.http://www.w3.org/2002/06/xmldsig-filter2", 
    "iaik.xml.crypto.alg.transform.XPath2FilterTransformService");

    dm.put("TransformService.http://www.w3.org/TR/1999/REC-xslt-19991116", 
    "iaik.xml.crypto.alg.transform.XSLTTransformService");

   // One class serves all six canonicalization URIs (inclusive and exclusive, 1.0 and 1.1, with
   // and without comments); in this table only the URI it is requested under differs.
   dm.put("TransformService.http://www.w3.org/TR/2001/REC-xml-c14n-20010315", 
   "iaik.xml.crypto.alg.transform.C14NTransformService");

    dm.put("TransformService.http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments", 
    "iaik.xml.crypto.alg.transform.C14NTransformService");

    dm.put("TransformService.http://www.w3.org/2001/10/xml-exc-c14n#", 
    "iaik.xml.crypto.alg.transform.C14NTransformService");

    dm.put("TransformService.http://www.w3.org/2001/10/xml-exc-c14n#WithComments", 
    "iaik.xml.crypto.alg.transform.C14NTransformService");  

    dm.put("TransformService.http://www.w3.org/2006/12/xml-c14n11", 
    "iaik.xml.crypto.alg.transform.C14NTransformService");

    dm.put("TransformService.http://www.w3.org/2006/12/xml-c14n11#WithComments", 
    "iaik.xml.crypto.alg.transform.C14NTransformService");
        
    dm.put("MessageDigest.http://www.w3.org/2000/09/xmldsig#sha1",
      "iaik.xml.crypto.alg.digest.SHA1ProxyMessageDigest");

    dm.put("MessageDigest.http://www.w3.org/2001/04/xmldsig-more#sha224",
      "iaik.xml.crypto.alg.digest.SHA224ProxyMessageDigest");
    
    dm.put("MessageDigest.http://www.w3.org/2001/04/xmlenc#sha256",
      "iaik.xml.crypto.alg.digest.SHA256ProxyMessageDigest");

    dm.put("MessageDigest.http://www.w3.org/2001/04/xmldsig-more#sha384",
      "iaik.xml.crypto.alg.digest.SHA384ProxyMessageDigest");

    dm.put("MessageDigest.http://www.w3.org/2001/04/xmlenc#sha512",
      "iaik.xml.crypto.alg.digest.SHA512ProxyMessageDigest");
    
    dm.put("MessageDigest.http://www.w3.org/2001/04/xmlenc#ripemd160",
      "iaik.xml.crypto.alg.digest.RipeMD160ProxyMessageDigest");

    dm.put("MessageDigest.http://www.w3.org/2001/04/xmldsig-more#md5",
      "iaik.xml.crypto.alg.digest.MD5ProxyMessageDigest");


    dm.put("Signature.http://www.w3.org/2000/09/xmldsig#rsa-sha1", 
      "iaik.xml.crypto.alg.signature.RSASHA1ProxySignature");

    // This constant's URI and the literal rsa-ripemd160 URI below map to the same class, so either
    // name finds the RIPEMD-160 RSA signature proxy.
    dm.put("Signature." + XmldsigMore.SIGNATURE_RSA_RIPEMD160, 
      "iaik.xml.crypto.alg.signature.RSARipeMD160ProxySignature");

    dm.put("Signature.http://www.w3.org/2001/04/xmldsig-more#rsa-ripemd160", 
      "iaik.xml.crypto.alg.signature.RSARipeMD160ProxySignature");

    dm.put("Signature.http://www.w3.org/2001/04/xmldsig-more#rsa-sha224",
        "iaik.xml.crypto.alg.signature.RSASHA2224ProxySignature");

    dm.put("Signature.http://www.w3.org/2001/04/xmldsig-more#rsa-sha256",
    "iaik.xml.crypto.alg.signature.RSASHA256ProxySignature");

dm.put("Signature.http://www.w3.org/2001/04/xmldsig-more#rsa-sha384",
    "iaik.xml.crypto.alg.signature.RSASHA384ProxySignature");

dm.put("Signature.http://www.w3.org/2001/04/xmldsig-more#rsa-sha512",
    "iaik.xml.crypto.alg.signature.RSASHA512ProxySignature");

    dm.put("Signature.http://www.w3.org/2001/04/xmldsig-more#rsa-md5", 
      "iaik.xml.crypto.alg.signature.RSAMD5ProxySignature");

    dm.put("Signature.http://www.w3.org/2000/09/xmldsig#dsa-sha1", 
        "iaik.xml.crypto.alg.signature.DSASHA1ProxySignature");

    // One parameter class serves every HMAC URI. Each Mac entry below is paired with an alias from
    // the same URI to "HMACOutputLength", so AlgorithmParameters requested by an HMAC URI also
    // resolve here.
    dm.put("AlgorithmParameters.HMACOutputLength",
      "iaik.xml.crypto.alg.mac.HMACAlgorithmParameter");


    dm.put("Mac.http://www.w3.org/2000/09/xmldsig#hmac-sha1", 
      "iaik.xml.crypto.alg.mac.HMACSHA1ProxyMac");

    dm.put("Alg.Alias.AlgorithmParameters.http://www.w3.org/2000/09/xmldsig#hmac-sha1", 
      "HMACOutputLength");

    
	dm.put("Mac.http://www.w3.org/2001/04/xmldsig-more#hmac-sha224", 
	  "iaik.xml.crypto.alg.mac.HMACSHA224ProxyMac");
	
	dm.put("Alg.Alias.AlgorithmParameters.http://www.w3.org/2001/04/xmldsig-more#hmac-sha224", 
	  "HMACOutputLength");

	dm.put("Mac.http://www.w3.org/2001/04/xmldsig-more#hmac-sha256", 
	  "iaik.xml.crypto.alg.mac.HMACSHA256ProxyMac");
	
	dm.put("Alg.Alias.AlgorithmParameters.http://www.w3.org/2001/04/xmldsig-more#hmac-sha256", 
	    "HMACOutputLength");

	dm.put("Mac.http://www.w3.org/2001/04/xmldsig-more#hmac-sha384", 
	  "iaik.xml.crypto.alg.mac.HMACSHA384ProxyMac");
	
	dm.put("Alg.Alias.AlgorithmParameters.http://www.w3.org/2001/04/xmldsig-more#hmac-sha384", 
	    "HMACOutputLength");

	dm.put("Mac.http://www.w3.org/2001/04/xmldsig-more#hmac-sha512", 
	  "iaik.xml.crypto.alg.mac.HMACSHA512ProxyMac");
	
	dm.put("Alg.Alias.AlgorithmParameters.http://www.w3.org/2001/04/xmldsig-more#hmac-sha512", 
	    "HMACOutputLength");
	
	dm.put("Mac.http://www.w3.org/2001/04/xmldsig-more#hmac-ripemd160", 
	  "iaik.xml.crypto.alg.mac.HMACRipeMD160ProxyMac");
	
	dm.put("Alg.Alias.AlgorithmParameters.http://www.w3.org/2001/04/xmldsig-more#hmac-ripemd160", 
	    "HMACOutputLength");
	
   dm.put("Mac.http://www.w3.org/2001/04/xmldsig-more#hmac-md5", 
          "iaik.xml.crypto.alg.mac.HMACMD5ProxyMac");
      
   dm.put("Alg.Alias.AlgorithmParameters.http://www.w3.org/2001/04/xmldsig-more#hmac-md5", 
        "HMACOutputLength");

   dm.put("Signature.http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha1",
    "iaik.xml.crypto.alg.signature.ECDSAProxySignature");

   // The alias target is itself a full URI, the standard name of the ecdsa-sha1 entry above, so a
   // signature naming this other namespace gets the same ECDSA proxy.
   dm.put("Alg.Alias.Signature.http://www.buergerkarte.at/namespaces/ecdsa/20020630#ecdsa-sha1",
    "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha1");
   
   dm.put("Signature.http://www.w3.org/2007/05/xmldsig-more#ecdsa-ripemd160",
       "iaik.xml.crypto.alg.signature.RIPEMD160withECDSAProxySignature");

   dm.put("Signature.http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha224",
       "iaik.xml.crypto.alg.signature.SHA224withECDSAProxySignature");
   
   dm.put("Signature.http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha256",
   "iaik.xml.crypto.alg.signature.SHA256withECDSAProxySignature");

dm.put("Signature.http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha384",
   "iaik.xml.crypto.alg.signature.SHA384withECDSAProxySignature");

dm.put("Signature.http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha512",
   "iaik.xml.crypto.alg.signature.SHA512withECDSAProxySignature");

		// RSA-PSS has both a Signature and an AlgorithmParameters entry under the same URI, while
		// each MGF1 variant that follows registers only a Signature class.
		dm.put("Signature.http://www.w3.org/2007/05/xmldsig-more#rsa-pss",
				"iaik.xml.crypto.alg.signature.RSASSAPSSProxySignature");
		dm.put("AlgorithmParameters.http://www.w3.org/2007/05/xmldsig-more#rsa-pss",
				"iaik.xml.crypto.alg.signature.RSASSAPSSAlgorithmParameter");
		dm.put("Signature.http://www.w3.org/2007/05/xmldsig-more#md2-rsa-MGF1",
				"iaik.xml.crypto.alg.signature.MD2withRSAandMGF1ProxySignature");
		dm.put("Signature.http://www.w3.org/2007/05/xmldsig-more#md5-rsa-MGF1",
				"iaik.xml.crypto.alg.signature.MD5withRSAandMGF1ProxySignature");
		dm.put("Signature.http://www.w3.org/2007/05/xmldsig-more#sha1-rsa-MGF1",
				"iaik.xml.crypto.alg.signature.SHA1withRSAandMGF1ProxySignature");
		dm.put("Signature.http://www.w3.org/2007/05/xmldsig-more#sha224-rsa-MGF1",
				"iaik.xml.crypto.alg.signature.SHA224withRSAandMGF1ProxySignature");
		dm.put("Signature.http://www.w3.org/2007/05/xmldsig-more#sha256-rsa-MGF1",
				"iaik.xml.crypto.alg.signature.SHA256withRSAandMGF1ProxySignature");
		dm.put("Signature.http://www.w3.org/2007/05/xmldsig-more#sha384-rsa-MGF1",
				"iaik.xml.crypto.alg.signature.SHA384withRSAandMGF1ProxySignature");
		dm.put("Signature.http://www.w3.org/2007/05/xmldsig-more#sha512-rsa-MGF1",
				"iaik.xml.crypto.alg.signature.SHA512withRSAandMGF1ProxySignature");
		dm.put("Signature.http://www.w3.org/2007/05/xmldsig-more#ripemd128-rsa-MGF1",
				"iaik.xml.crypto.alg.signature.RIPEMD128withRSAandMGF1ProxySignature");
		dm.put("Signature.http://www.w3.org/2007/05/xmldsig-more#ripemd160-rsa-MGF1",
				"iaik.xml.crypto.alg.signature.RIPEMD160withRSAandMGF1ProxySignature");
		dm.put("Signature.http://www.w3.org/2007/05/xmldsig-more#whirlpool-rsa-MGF1",
				"iaik.xml.crypto.alg.signature.WHIRLPOOLwithRSAandMGF1ProxySignature");
		
       dm.put("Cipher.DESedeProxy", 
        "iaik.xml.crypto.alg.cipher.DESedeProxyCipher");

      dm.put("Alg.Alias.Cipher."
          + URLEncoder.encode("http://www.w3.org/2001/04/xmlenc#tripledes-cbc"),
        "DESedeProxy");

       dm.put("Cipher.AESProxy", 
        "iaik.xml.crypto.alg.cipher.AESProxyCipher");

      // The 128, 192 and 256 bit AES CBC URIs all alias the one AESProxy entry, so the key length
      // is not part of the name it is found by.
      dm.put("Alg.Alias.Cipher."
          + URLEncoder.encode("http://www.w3.org/2001/04/xmlenc#aes128-cbc"),
        "AESProxy");

      dm.put("Alg.Alias.Cipher."
          + URLEncoder.encode("http://www.w3.org/2001/04/xmlenc#aes256-cbc"),
        "AESProxy");

      dm.put("Alg.Alias.Cipher."
          + URLEncoder.encode("http://www.w3.org/2001/04/xmlenc#aes192-cbc"),
        "AESProxy");
      
       dm.put("Cipher.CamelliaProxy", 
        "iaik.xml.crypto.alg.cipher.CamelliaProxyCipher");

      dm.put("Alg.Alias.Cipher."
          + URLEncoder.encode("http://www.w3.org/2001/04/xmldsig-more#camellia128-cbc"),
        "CamelliaProxy");

      dm.put("Alg.Alias.Cipher."
          + URLEncoder.encode("http://www.w3.org/2001/04/xmldsig-more#camellia256-cbc"),
        "CamelliaProxy");

      dm.put("Alg.Alias.Cipher."
          + URLEncoder.encode("http://www.w3.org/2001/04/xmldsig-more#camellia192-cbc"),
        "CamelliaProxy");

      dm.put("Cipher.ARCFourProxy", 
        "iaik.xml.crypto.alg.cipher.ARCFourProxyCipher");
      
      dm.put("Alg.Alias.Cipher." + URLEncoder.encode("http://www.w3.org/2001/04/xmldsig-more#arcfour"),
        "ARCFourProxy");
      

      dm.put("Cipher.RSAProxy", 
        "iaik.xml.crypto.alg.cipher.RSAv15ProxyCipher");

      dm.put("Alg.Alias.Cipher." + 
          URLEncoder.encode("http://www.w3.org/2001/04/xmlenc#rsa-1_5"),
        "RSAProxy");


       dm.put("Cipher.RSAOAEPProxy", 
        "iaik.xml.crypto.alg.cipher.RSAOAEPProxyCipher");

      dm.put("Alg.Alias.Cipher." +
          URLEncoder.encode("http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p"),
        "RSAOAEPProxy");

      // This key is under AlgorithmParameters, not Cipher, so it keeps the raw URI, unlike the
      // encoded Cipher aliases around it.
      dm.put("AlgorithmParameters.http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p",
          "iaik.xml.crypto.alg.cipher.RSAOAEPAlgorithmParameter");
      
      dm.put("Cipher.DESedeKW", 
        "iaik.xml.crypto.alg.cipher.DESedeKWProxyCipher");

      dm.put("Alg.Alias.Cipher." + 
          URLEncoder.encode("http://www.w3.org/2001/04/xmlenc#kw-tripledes"),
        "DESedeKW");
      
      dm.put("Cipher.AESKW",
             "iaik.xml.crypto.alg.cipher.AESKWProxyCipher");

      dm.put("Alg.Alias.Cipher." + 
          URLEncoder.encode("http://www.w3.org/2001/04/xmlenc#kw-aes128"),
             "AESKW");

      dm.put("Alg.Alias.Cipher." + 
          URLEncoder.encode("http://www.w3.org/2001/04/xmlenc#kw-aes192"),
             "AESKW");

      dm.put("Alg.Alias.Cipher." + 
          URLEncoder.encode("http://www.w3.org/2001/04/xmlenc#kw-aes256"),
             "AESKW");
      
      dm.put("Cipher.CamelliaKW",
             "iaik.xml.crypto.alg.cipher.CamelliaKWProxyCipher");

      dm.put("Alg.Alias.Cipher." + 
          URLEncoder.encode("http://www.w3.org/2001/04/xmldsig-more#kw-camellia128"),
             "CamelliaKW");

      dm.put("Alg.Alias.Cipher." + 
          URLEncoder.encode("http://www.w3.org/2001/04/xmldsig-more#kw-camellia192"),
             "CamelliaKW");

      dm.put("Alg.Alias.Cipher." + 
          URLEncoder.encode("http://www.w3.org/2001/04/xmldsig-more#kw-camellia256"),
             "CamelliaKW");
      
      // KeyFactory aliases take the signature and key transport URIs themselves, so a key factory
      // is found from the same URI that names the signature or encryption method. They stay
      // unencoded, since KeyFactory.getInstance does not split names at '/'.
      dm.put("KeyFactory.RSAProxy",
             "iaik.xml.crypto.alg.keyfactory.RSAProxyKeyFactory");
      
      dm.put("Alg.Alias.KeyFactory.http://www.w3.org/2000/09/xmldsig#rsa-sha1", 
             "RSAProxy");
      dm.put("Alg.Alias.KeyFactory.http://www.w3.org/2001/04/xmldsig-more#rsa-md5", 
             "RSAProxy");
      dm.put("Alg.Alias.KeyFactory." + XmldsigMore.SIGNATURE_RSA_RIPEMD160, 
             "RSAProxy");
      dm.put("Alg.Alias.KeyFactory.http://www.w3.org/2001/04/xmldsig-more#rsa-ripemd160", 
             "RSAProxy");
      dm.put("Alg.Alias.KeyFactory.http://www.w3.org/2001/04/xmldsig-more#rsa-sha224",
             "RSAProxy");
      dm.put("Alg.Alias.KeyFactory.http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", 
             "RSAProxy");
      dm.put("Alg.Alias.KeyFactory.http://www.w3.org/2001/04/xmldsig-more#rsa-sha384", 
             "RSAProxy");
      dm.put("Alg.Alias.KeyFactory.http://www.w3.org/2001/04/xmldsig-more#rsa-sha512", 
             "RSAProxy");
      // The two RSA key transport URIs share the RSA key factory with the RSA signature URIs.
      dm.put("Alg.Alias.KeyFactory.http://www.w3.org/2001/04/xmlenc#rsa-1_5",
             "RSAProxy");
      dm.put("Alg.Alias.KeyFactory.http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p",
             "RSAProxy");
      
      dm.put("Alg.Alias.KeyFactory.http://www.w3.org/2007/05/xmldsig-more#rsa-pss", 
      "RSAProxy");
      dm.put("Alg.Alias.KeyFactory.http://www.w3.org/2007/05/xmldsig-more#md2-rsa-MGF1", 
      "RSAProxy");
      dm.put("Alg.Alias.KeyFactory.http://www.w3.org/2007/05/xmldsig-more#md5-rsa-MGF1", 
      "RSAProxy");
      dm.put("Alg.Alias.KeyFactory.http://www.w3.org/2007/05/xmldsig-more#sha1-rsa-MGF1", 
      "RSAProxy");
      dm.put("Alg.Alias.KeyFactory.http://www.w3.org/2007/05/xmldsig-more#sha224-rsa-MGF1", 
      "RSAProxy");
      dm.put("Alg.Alias.KeyFactory.http://www.w3.org/2007/05/xmldsig-more#sha256-rsa-MGF1", 
      "RSAProxy");
      dm.put("Alg.Alias.KeyFactory.http://www.w3.org/2007/05/xmldsig-more#sha384-rsa-MGF1", 
      "RSAProxy");
      dm.put("Alg.Alias.KeyFactory.http://www.w3.org/2007/05/xmldsig-more#sha512-rsa-MGF1", 
      "RSAProxy");
      dm.put("Alg.Alias.KeyFactory.http://www.w3.org/2007/05/xmldsig-more#ripemd128-rsa-MGF1", 
      "RSAProxy");
      dm.put("Alg.Alias.KeyFactory.http://www.w3.org/2007/05/xmldsig-more#ripemd160-rsa-MGF1", 
      "RSAProxy");
      dm.put("Alg.Alias.KeyFactory.http://www.w3.org/2007/05/xmldsig-more#whirlpool-rsa-MGF1", 
      "RSAProxy");
      
      // The DSA and ECDSA key factories follow the same pattern: one implementation class with an
      // alias per signature URI.
      dm.put("KeyFactory.DSAProxy",
        "iaik.xml.crypto.alg.keyfactory.DSAProxyKeyFactory");
      
      dm.put("Alg.Alias.KeyFactory.http://www.w3.org/2000/09/xmldsig#dsa-sha1", 
        "DSAProxy");


      dm.put("KeyFactory.ECDSAProxy",
    "iaik.xml.crypto.alg.keyfactory.ECDSAProxyKeyFactory");

      dm.put("Alg.Alias.KeyFactory.http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha1", 
    "ECDSAProxy");

      dm.put("Alg.Alias.KeyFactory.http://www.buergerkarte.at/namespaces/ecdsa/20020630#ecdsa-sha1",
    "ECDSAProxy");
      
      dm.put("Alg.Alias.KeyFactory.http://www.w3.org/2007/05/xmldsig-more#ecdsa-ripemd160",
    		  "ECDSAProxy");

      dm.put("Alg.Alias.KeyFactory.http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha224",
    "ECDSAProxy");

      dm.put("Alg.Alias.KeyFactory.http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha256",
    "ECDSAProxy");

      dm.put("Alg.Alias.KeyFactory.http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha384",
    "ECDSAProxy");

      dm.put("Alg.Alias.KeyFactory.http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha512",
    "ECDSAProxy");

    // Assigned only after every entry is in place; the field is final, but the map itself stays
    // mutable.
    defaultDelegations = dm;
  }

  /**
   * Looks up the override map for the calling thread's context class loader and returns null when
   * no setter has run under that loader. A thread with no context loader uses the null key, which
   * WeakHashMap accepts, so all such threads share one entry.
   */
  private static DelegationMap getLoaderDelegations() {
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    return (DelegationMap) delegationsByLoader.get(loader);
  }

  /**
   * Always stores a fresh empty map, replacing any map already held for the loader, so both
   * setters call it only after getLoaderDelegations returned null.
   */
  private static DelegationMap createLoaderDelegations() {
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    DelegationMap delegations = new DelegationMap();
    delegationsByLoader.put(loader, delegations);
    return delegations;
  }

  
  /**
   * Picks the install path by comparing the version string as text. "1.8.0_292" and "11" both
   * compare at or above "1.4" (in "11" the second character '1' sorts after '.'), so they take the
   * JDK 1.4 path; "1.3.1" does not.
   */
  public static void addAsProvider(boolean verbose) {
    boolean jdk14 = getSysProperty("java.version").compareTo("1.4") >= 0;
    addAsProvider(verbose, jdk14);
  }


  /**
   * Creates a new provider, which also becomes the singleton, and installs it.
   * Security.addProvider and insertProviderAt return -1 when a provider of that name is already
   * installed, and that -1 is what gets printed.
   */
  public static void addAsProvider(boolean verbose, boolean jdk14) {
    Provider xsect = new XSecProvider();
    int pos = -1;
    Provider dummy = Security.getProvider("XMLDSig");
    if (dummy == null) {
      pos = Security.addProvider(xsect);
    } else { // Hook into DummyProviders
      Provider[] providers = Security.getProviders();
      int p = 0;
      // Providers are ordered by preference, with index 0 at position 1. After the loop p is the
      // zero-based index of XMLDSig, so p + 1 is its one-based position, and inserting there puts
      // this provider directly in front of it. For example, index 2 gives insert position 3, and
      // XMLDSig moves to 4, which is pos + 1.
      while (p < providers.length && !providers[p].equals(dummy)) {
        p++;
      }
      pos = Security.insertProviderAt(xsect, p + 1);
      if (verbose) {
        System.out.println("Provider " + dummy.getName() + " moved to position " + (pos + 1));
      }
    }
    if (verbose) {
      System.out.println("Provider " + xsect.getName() + " registered at position " + pos);
    }
    // On the 1.4 path IAIK registers itself through its own method before its instance is kept.
    // Any Throwable, including a missing class, is printed and ends installation with iaikProvider
    // unchanged.
    if (jdk14) {
      try {
        IAIK.addAsJDK14Provider(verbose);
        iaikProvider = IAIK.getInstance();
      } catch (Throwable t) {
        System.out.println("iaik.security.provider.IAIK not found, trying without. Don't expect this to work.");
        t.printStackTrace();
        return;
      }
    } else {
      String javaVersion = getSysProperty("java.version");
      // Only versions from "1.3" up to but not including "1.4", compared as text, take this
      // branch; other versions below 1.4 fall through to the path after it.
      if (javaVersion.compareTo("1.3") >= 0 && javaVersion.compareTo("1.4") < 0) {
        try {
          iaikProvider = IAIK.getInstance();
        } catch (Throwable t) {
          System.out.println("iaik.security.provider.IAIK not found, trying without. Don't expect this to work.");
          t.printStackTrace();
          return;
        }
        
        // The steps run in this order: IAIK is first added last, a DES cipher from IAIK and an
        // HMAC-SHA1 Mac from this provider are requested while it sits there, and only then is
        // IAIK moved to position 1. Failures of those two requests are printed and do not stop the
        // move.
        System.out.println("JDK 1.3 work around: adding IAIK as last provider.");
        Security.addProvider(iaikProvider);
        System.out.println("JDK 1.3 work around: Instantiating DES cipher");
        try {
          Cipher.getInstance("DES/CBC/PKCS5Padding",
            iaikProvider.getName());
          Mac.getInstance("http://www.w3.org/2000/09/xmldsig#hmac-sha1", xsect.getName());
        } catch (Exception ex) {
          ex.printStackTrace();
        }
        System.out.println("JDK 1.3 work around: removing IAIK from last place and adding it as first provider");
        Security.removeProvider(iaikProvider.getName());
        Security.insertProviderAt(iaikProvider, 1);

        // Verbose output reports the runtime environment, then every installed provider with its
        // one-based position and version.
        if (verbose) {
          System.out.println("adding Provider IAIK...\n");
          System.out.println("Java version number: "
              + javaVersion);
          System.out.println("Java compiler: "
              + getSysProperty("java.compiler"));
          System.out.println("Java vendor-specific string: "
              + getSysProperty("java.vendor"));
          System.out.println("Java vendor URL: "
              + getSysProperty("java.vendor.url"));
          System.out.println("Java installation directory: "
              + getSysProperty("java.home"));
          System.out.println("Java class format version number: "
              + getSysProperty("java.class.version"));
          System.out.println("Java class path: "
              + getSysProperty("java.class.path"));
          System.out.println("Operating system name: "
              + getSysProperty("os.name"));
          System.out.println("Operating system architecture: "
              + getSysProperty("os.arch"));
          System.out.println("Operating system version: "
              + getSysProperty("os.version"));

          System.out.println();
          System.out.println("Installed security providers providers:\n");
          Provider[] providers = Security.getProviders();
          for (int i = 0; i < providers.length; i++) {
            Provider provider = providers[i];
            System.out.println(
              "Provider " + (i + 1) + ": " + provider.getName() +
                  " version: " + provider.getVersion());
          }
        }
        return;
      }
      // iaik version IAIKProvider
      if (IAIK.version >= 3.1) {
        // Reached on the non-1.4 path for versions outside 1.3. With IAIK.version at least 3.1 the
        // instance is inserted at position 1 directly; otherwise IAIK.addAsProvider installs it.
        Security.insertProviderAt(IAIK.getInstance(), 1);
      } else {
        IAIK.addAsProvider(verbose);
      }
      try {
        iaikProvider = IAIK.getInstance();
      } catch (Throwable t) {
        System.out.println("iaik.security.provider.IAIK not found, trying without. Don't expect this to work.");
        t.printStackTrace();
        return;
      }
    }
  }
  
  
  /**
   * Defaults to "true"; any other value, ignoring case, turns the preference off.
   * getDelegationProvider reads it on every call, so a change applies to the next lookup.
   */
  public static boolean preferIAIKoverJCA() {
    return getSysProperty("iaik.xml.crypto.XSecProvider.preferIAIKoverJCA", "true")
      .equalsIgnoreCase("true");
  }

  
  /**
   * Defaults to "true" and is read fresh on each call; any value other than "true", ignoring case,
   * means false.
   */
  public static boolean lateAlgorithmInstantiation() {
    return getSysProperty("iaik.xml.crypto.XSecProvider.lateAlgorithmInstantiation", "true")
      .equalsIgnoreCase("true");
  }

  
  /**
   * Unlike the two flags above, this one defaults to "false", so it is on only when the property
   * is explicitly "true".
   */
  public static boolean lateAlgorithmProxyInstantiation() {
    return getSysProperty("iaik.xml.crypto.XSecProvider.lateAlgorithmProxyInstantiation", "false")
      .equalsIgnoreCase("true");
  }

  
  public static synchronized Provider getDelegationProvider(String algorithm, Purpose purpose)
    throws NoSuchAlgorithmException {
    
    // A null override value, stored for FirstProviderFound, matches none of the branches below, so
    // such an entry acts as if absent and the lookup continues with the defaults. The same holds
    // for a PurposeMap that lacks the requested purpose.
    DelegationMap delegations = getLoaderDelegations();
    if (delegations != null && delegations.containsKey(algorithm)) {
      Object o = delegations.get(algorithm);
      if (o instanceof Provider) {
        return (Provider) o;
      } else if (o instanceof String) {
        String s = (String) o;
        Provider delegation = Security.getProvider(s);
        if (delegation == null) {
          throw new NoSuchAlgorithmWithCauseException(
            algorithm, new NoSuchProviderException("Provider Name: " + s));
        }
        return delegation;
      } else if (o instanceof PurposeMap) {
        // With a null purpose this reads the null slot that getOtherPurposes fills, which is what
        // the one-argument getDelegationProvider relies on.
        PurposeMap purposeMap = (PurposeMap) o;
        o = purposeMap.get(purpose);
        if (o instanceof Provider) {
          return (Provider) o;
        } else if (o != null) {
          String s = o.toString();
          Provider delegation = Security.getProvider(s);
          if (delegation == null) {
            throw new NoSuchAlgorithmWithCauseException(
              algorithm, new NoSuchProviderException("Provider Name: " + s));
          }
          return delegation;
        }
      }
    }

    // The alias check lets Cipher keys match in encoded form:
    // "Cipher.http%3A%2F%2Fwww.w3.org%2F2001%2F04%2Fxmlenc%23aes128-cbc" hits
    // "Alg.Alias.Cipher.http%3A%2F%2Fwww.w3.org%2F2001%2F04%2Fxmlenc%23aes128-cbc". A Cipher key
    // with the raw URI finds no entry here.
    if (defaultDelegations.containsKey(algorithm) ||
      defaultDelegations.containsKey("Alg.Alias." + algorithm)) {
      
      // Builds a provider if none exists yet; this call does not install that provider with
      // Security.
      return getInstance();
    }
    
    
    if (preferIAIKoverJCA() && iaikProvider != null) {
      if (iaikProvider.containsKey(algorithm)) {
        return iaikProvider;
      }
    }

    return null;
  }

  /**
   * Same lookup with no purpose, reduced to the provider's name; null means no delegation was
   * found.
   */
  public static String getDelegationProvider(String algorithm)
  throws NoSuchAlgorithmException {
    
    Provider delegationProvider = getDelegationProvider(algorithm, null);
    return ((delegationProvider != null) ? delegationProvider.getName() : null);
  }

  
  /**
   * Sets an override by provider name for the whole algorithm, replacing any per-purpose map. Null
   * removes the override. The FirstProviderFound constant, matched by reference, is stored as a
   * null entry, which getDelegationProvider skips so the defaults apply.
   */
  public static synchronized void setDelegationProvider(
    String algorithm, String delegationProvider) {
    
    DelegationMap delegations = getLoaderDelegations();
    if (delegations != null) {
      if (delegationProvider == null) {
        delegations.remove(algorithm);
      } else {
        if (delegationProvider == FirstProviderFound) {
          delegationProvider = null;
        }
        delegations.putProvider(algorithm, delegationProvider);
      }
    } else {
      // When no map exists yet, a null name is stored as a null entry rather than removed; lookups
      // treat the two cases the same.
      delegations = createLoaderDelegations();
      delegations.putProvider(algorithm, delegationProvider == FirstProviderFound ? null : delegationProvider);
    }
  }

  
  /**
   * Sets or clears the provider for one purpose of an algorithm. With an existing override "IAIK"
   * and purpose SIGN, the value becomes a PurposeMap {null: "IAIK", VERIFY: "IAIK", SIGN: given
   * provider}, so verify and purpose-less lookups still resolve IAIK by name. PFirstProviderFound,
   * matched by reference, stores null for that purpose, so its lookups fall back to the defaults.
   */
  public static synchronized void setDelegationProvider(String algorithm,
                                           Provider delegationProvider,
                                           Purpose purpose) {
    DelegationMap delegations = getLoaderDelegations();
    if (delegations == null) {
      delegations = createLoaderDelegations();
    }
    Object o = delegations.get(algorithm);
    if (delegationProvider == null) {
      // A null purpose together with a null provider drops every purpose of the algorithm at once.
      if (purpose == null) {
        delegations.remove(algorithm);
      } else if (o != null) {
        // Clearing one purpose of a whole-algorithm override keeps the same value for every other
        // purpose of that family, the null slot included.
        if (o instanceof String || o instanceof Provider) {
          // Remove other purposes
          delegations.putPurposes(algorithm, purpose.getOtherPurposes(o));
        } else if (o instanceof PurposeMap) {
          Map m = (Map) o;
          m.remove(purpose);
          // The algorithm entry is removed with its last purpose, so no empty PurposeMap is left
          // behind.
          if (m.isEmpty()) {
            delegations.remove(algorithm);
          }
        }
      }
    } else {
      if (delegationProvider == PFirstProviderFound) {
        delegationProvider = null;
      }
      // With no earlier entry only the given purpose is set; the family's other purposes stay
      // unset and fall back to the defaults.
      if (o == null) {
        o = new PurposeMap();
        ((PurposeMap) o).putProvider(purpose, delegationProvider);
        delegations.putPurposes(algorithm, (PurposeMap) o);
      } else if (o instanceof String || o instanceof Provider) {
        // Fill in other purposes
        PurposeMap m = (purpose == null) ? new PurposeMap() : purpose.getOtherPurposes(o);
        // When purpose is null, m started empty, so the earlier whole-algorithm value survives for
        // no purpose. Otherwise that value is kept for each other purpose and only this one
        // changes.
        m.putProvider(purpose, delegationProvider);
        delegations.putPurposes(algorithm, m);
      } else if (o instanceof PurposeMap) {
        // Change the current mapping
        ((PurposeMap) o).putProvider(purpose, delegationProvider);
      }
    }
  }
  
  
  /**
   * The constructor reads this flag, so a provider already built keeps the factory it chose, and
   * optionalClassLoading returns the same flag. When optional loading is disabled, the XAdES
   * classes are never probed.
   */
  public static void disableOptionalClassLoading(boolean disable) {
    optionalClassLoadingEnabled = !disable;
  }
  
  
  public static boolean optionalClassLoading() {
    return optionalClassLoadingEnabled;
  }

  
  /**
   * Each construction, including every addAsProvider call, replaces the singleton with the new
   * object before anything else runs.
   */
  public XSecProvider() {
    super(NAME, 2.12, "IAIK XML Security Toolkit 2.12, supported mechanism: "
                           + DOM);
    instance = this;

    uriDereferencer = new URIDereferencerImpl();

    XmldsigDOMStructure.init();
    XencDOMStructure.init();

    // check whether XADES features are available
    boolean hasXADES = false;
    // A ClassNotFoundException or other Exception from the probe is swallowed and leaves hasXADES
    // false, so the plain signature factory is registered.
    try {
      if (optionalClassLoadingEnabled) {
        Class dummy = classForName("iaik.xml.crypto.xades.dom.XadesDOMStructure");
        hasXADES = dummy != null;
      }
    } catch (Exception e) {
    }

    HashMap dm = new HashMap();
    // With XAdES present, XMLSignatureFactory.DOM points to the XAdES factory and a
    // QualifyingPropertiesFactory is also registered.
    if (hasXADES) {
      dm.put("XMLSignatureFactory.DOM",
        "iaik.xml.crypto.xades.impl.dom.XAdESSignatureFactory");

      dm.put("QualifyingPropertiesFactory.DOM",
        "iaik.xml.crypto.xades.impl.dom.QualifyingPropertiesFactory");

    } else {
      dm.put("XMLSignatureFactory.DOM",
        "iaik.xml.crypto.dsig.XMLSignatureFactory");
    }
    dm.put("KeyInfoFactory.DOM",
           "iaik.xml.crypto.dsig.keyinfo.KeyInfoFactory");

    dm.put("XMLEncryptionFactory.DOM",
      "iaik.xml.crypto.enc.XMLEncryptionFactory");
    
    // The static table is merged last; its keys do not overlap the factory entries above, so
    // nothing set here is overwritten.
    dm.putAll(defaultDelegations);
    
    // Provider.put needs the putProviderProperty permission when a security manager is installed,
    // so the copy runs in a privileged block under this class's own permissions rather than the
    // caller's.
    AccessController.doPrivileged(new PrivilegedAction() {
      public Object run() {
        putAll(dm);
        return null;
      }
    });
  }


  /**
   * Returns the most recently constructed provider, building one only when none exists yet.
   */
  public static XSecProvider getInstance() {
    if (instance == null) new XSecProvider();
    return instance;
  }
  
  
  /**
   * This only rebinds Cipher.ARCFourProxy, either to the DESede class or back to the ARCFour
   * class. The entry and its alias are put anew, as the JDK keeps a loaded service's class.
   */
  public void undoARCFourBugFix(final boolean useDESedeCipher) {
    AccessController.doPrivileged(new PrivilegedAction() {
      public Object run() {
        remove("Cipher.ARCFourProxy");
        if (useDESedeCipher) {
          put("Cipher.ARCFourProxy", 
            "iaik.xml.crypto.alg.cipher.DESedeProxyCipher");
        } else {
          put("Cipher.ARCFourProxy", 
            "iaik.xml.crypto.alg.cipher.ARCFourProxyCipher");
        }
        // The alias key is encoded exactly as in the static table, so this put overwrites that
        // entry rather than adding a second one.
        put("Alg.Alias.Cipher." 
          + URLEncoder.encode("http://www.w3.org/2001/04/xmldsig-more#arcfour"), "ARCFourProxy");
        return null;
      }
    });
  }
  


  public URIDereferencer getURIDereferencer() {
    return this.uriDereferencer;
  }
  
  public String getProperty(String key, String defaultValue) {
    return super.getProperty(key, defaultValue);
  }
  
  public String getProperty(String key) {
    return super.getProperty(key);
  }
  
  
  /**
   * Set by every constructor and read by getInstance.
   */
  private static XSecProvider instance;
 
  private static ClassForNameHook classForNameHook;
  
  private static SysPropertyHook sysPropertyHook;


  /**
   * Without a hook, Class.forName resolves against the loader that defined this class, so a class
   * visible only to another loader is found only through a hook.
   */
  public static Class classForName(String className) throws ClassNotFoundException {
    if (classForNameHook != null) {
      return classForNameHook.forName(className);
    }
    return Class.forName(className);
  }
 
  
  public static void setClassForNameHook(ClassForNameHook hook) {
    classForNameHook = hook;
  }
  
  
  /**
   * Maps each standalone Apache package prefix to the JDK's internal copy, e.g.
   * "org.apache.xerces" to "com.sun.org.apache.xerces.internal". Keys and values are interned, and
   * the map cannot be modified.
   */
  public static final Map XERCES_XALAN_JDK_PACKAGE_MAP;
  
  
  static {
    Map m = new HashMap(3);
    
    String s;
    s = "org.apache.xerces";
    m.put(s.intern(), ("com.sun." + s + ".internal").intern());

    s = "org.apache.xalan";
    m.put(s.intern(), ("com.sun." + s + ".internal").intern());

    s = "org.apache.xpath";
    m.put(s.intern(), ("com.sun." + s + ".internal").intern());

    XERCES_XALAN_JDK_PACKAGE_MAP = Collections.unmodifiableMap(m);
  }
  
  
  /**
   * Toggle from default, i.e. using the Xerces/Xalan bundled with the XSECT toolkit, to the 
   * Xerces/Xalan implementation of the JDK itself.
   */
  public static void setJDKsXercesXalan() {
    // Runs once: after the first call the flag is TRUE and later calls return at once, and no
    // method here sets it back.
    if (useJDKsXercesXalanFlag != null && useJDKsXercesXalanFlag.booleanValue()) {
      return;
    }
    useJDKsXercesXalanFlag = Boolean.TRUE;
    setSysProperty(
        "iaik.xml.crypto.utils.DOMUtils.XERCES_VERSION_CLASS",
        "com.sun.org.apache.xerces.internal.impl.Version");

    // Changes the shared table in place, so getDelegationProvider sees the change at once, while
    // an existing provider instance keeps the XSLT class it copied in its constructor.
    defaultDelegations.put("TransformService.http://www.w3.org/TR/1999/REC-xslt-19991116",
        "iaik.xml.crypto.alg.transform.XSLTTransformServiceJDK");

    // The remaining calls point the JAXP XPath, SAX, DOM, transformer, DTM manager and DOM
    // implementation lookups at the JDK's internal classes. They go through setSysProperty, so an
    // installed SysPropertyHook receives them instead of the System properties.
    setSysProperty(
        "javax.xml.xpath.XPathFactory:http://java.sun.com/jaxp/xpath/dom",
        "com.sun.org.apache.xpath.internal.jaxp.XPathFactoryImpl");
    
    // XSLT
    setSysProperty(
        "javax.xml.parsers.SAXParserFactory",
        "com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl");
    setSysProperty(
        "javax.xml.parsers.DocumentBuilderFactory",
        "com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl");
    setSysProperty(
        "javax.xml.transform.TransformerFactory",
        "com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl");
    setSysProperty(
        "com.sun.org.apache.xml.internal.dtm.DTMManager",
        "com.sun.org.apache.xml.internal.dtm.ref.DTMManagerDefault");
    
    setSysProperty(
        "org.w3c.dom.DOMImplementationSourceList",
        "com.sun.org.apache.xerces.internal.dom.DOMXSImplementationSourceImpl");
  }
  

  /**
   * Null and FALSE both mean the standalone libraries are in use; only setJDKsXercesXalan assigns
   * it, and only to TRUE.
   */
  private static Boolean useJDKsXercesXalanFlag = null; 
  
  
  /**
   * Whether to use the Xerces/Xalan implementation ot the JDK itself rather that the 
   * standalone ones bundled with the XSECT toolkit.
   * 
   * @return {@link Boolean#TRUE} if {@link #setJDKsXercesXalan()} has been called.
   */
  public static Boolean useJDKsXercesXalan() {
    return (useJDKsXercesXalanFlag == null) ? Boolean.FALSE : useJDKsXercesXalanFlag;
  }
  
  
  
  /**
   * Set a hook that is called right before the {@link XMLSignature} 
   * is actually performed.
   *  
   * @param hook The hook to be called
   */
  public static void setPreSignHook(XMLSignatureProcessingHook hook) {
    // This setter and the three below assign static fields of XMLSignatureImpl, so each hook
    // applies to every signature handled by that class, and the last hook set wins.
    XMLSignatureImpl.PRE_SIGN_HOOK = hook;
  }

  /**
   * Set a hook that is called right after the {@link XMLSignature} 
   * has been performed.
   *  
   * @param hook The hook to be called
   */
  public static void setPostSignHook(XMLSignatureProcessingHook hook) {
    XMLSignatureImpl.POST_SIGN_HOOK = hook;
  }

  /**
   * Set a hook that is called right before the {@link XMLSignature} 
   * verification is actually performed.
   *  
   * @param hook The hook to be called
   */
  public static void setPreVerifyHook(XMLSignatureProcessingHook hook) {
    XMLSignatureImpl.PRE_VERIFY_HOOK = hook;
  }

  /**
   * Set a hook that is called right after the {@link XMLSignature} 
   * verification has been performed.
   *  
   * @param hook The hook to be called
   */
  public static void setPostVerifyHook(XMLSignatureProcessingHook hook) {
    XMLSignatureImpl.POST_VERIFY_HOOK = hook;
  }

  
  public static void setSysPropertyHook(SysPropertyHook hook) {
    sysPropertyHook = hook;
  }
  
  
  /**
   * System.setProperty rejects a null value, so without a hook a null value removes the key
   * instead. With a hook installed, the hook does all the work and its return value is ignored.
   */
  public static void setSysProperty(String key, String value) {
    if (sysPropertyHook != null) {
      sysPropertyHook.setProperty(key, value);
    } else {
      if (value == null) {
        System.getProperties().remove(key);
      } else {
        System.setProperty(key, value);
      }
    }
  }
  
  
  public static String getSysProperty(String key) {
    return getSysProperty(key, null);
  }
  
    
  /**
   * With a hook, the default is handed to it and its answer is returned as is, so the hook decides
   * whether the default applies.
   */
  public static String getSysProperty(String key, String defaultValue) {
    String result;
    
    if (sysPropertyHook != null) {
      result = sysPropertyHook.getProperty(key, defaultValue);
    } else {
      result = System.getProperty(key, defaultValue);
    }
    
    return result;
  }
  
  
  /**
   * Once the JDK libraries are selected, only the three keys of the map translate and any other
   * name yields null; before that, every name comes back unchanged.
   */
  public static String getPackageName(String packageName) {
    
    if (useJDKsXercesXalanFlag != null && useJDKsXercesXalanFlag.booleanValue()) {
      return (String) XERCES_XALAN_JDK_PACKAGE_MAP.get(packageName);
    }
    return packageName;
  }
  
  
  /**
   * Per-loader override table whose values are provider names, null for FirstProviderFound, or
   * PurposeMaps. The untyped put throws, so entries go in only through putProvider and
   * putPurposes, which call HashMap.put directly.
   */
  private static final class DelegationMap extends HashMap {

    public Object putProvider(String algorithm, String providerName) {
      return super.put(algorithm, providerName);
    }

    public Object put(Object key, Object value) {
      throw new UnsupportedOperationException("Use the more specific overloading.");
    }

    public Object putPurposes(String algorithm, PurposeMap purposes) {
      return super.put(algorithm, purposes);
    }
    
  }
  
  
  /**
   * Purposes are compared by identity: getOtherPurposes uses != and each family exposes only its
   * singleton constants. Every family's list starts with null, the slot used for lookups without a
   * purpose.
   */
  public static abstract class Purpose {

    protected abstract Purpose[] getPurposes();
    
    /**
     * Copies o into every other purpose of this family, the null slot included; for example,
     * ENCRYPT.getOtherPurposes("X") yields {null: "X", DECRYPT: "X"}.
     */
    public PurposeMap getOtherPurposes(Object o) {
      PurposeMap other = new PurposeMap();
      Purpose[] purposes = getPurposes();
      for (int i = 0; i < purposes.length; i++) {
        Purpose purpose = purposes[i];
        if (this != purpose) {
          other.putDelegation(purpose, o);
        }
      }
      return other;
    }


    public static abstract class CipherPurpose extends Purpose {

      public static final EncryptPurpose ENCRYPT = new EncryptPurpose();
      public static final DecryptPurpose DECRYPT = new DecryptPurpose();

      private static final Purpose[] purposes = { null, ENCRYPT, DECRYPT };
      protected Purpose[] getPurposes() {
        return purposes;
      }

      
      private static class EncryptPurpose extends CipherPurpose {}
      private static class DecryptPurpose extends CipherPurpose {}
    }



    public static abstract class SignaturePurpose extends Purpose {

      public static final SignPurpose SIGN = new SignPurpose();
      public static final VerifyPurpose VERIFY = new VerifyPurpose();

      private static final Purpose[] purposes = { null, SIGN, VERIFY };

      protected Purpose[] getPurposes() {
        return purposes;
      }


      private static class SignPurpose extends SignaturePurpose {}
      private static class VerifyPurpose extends SignaturePurpose {}

    }
    

    public static abstract class KeyFactoryPurpose extends Purpose {

      public static final PublicKeyPurpose PUBLIC = new PublicKeyPurpose();
      public static final PrivateKeyPurpose PRIVATE = new PrivateKeyPurpose();

      private static final Purpose[] purposes = { null, PUBLIC, PRIVATE };

      protected Purpose[] getPurposes() {
        return purposes;
      }


      private static class PublicKeyPurpose extends KeyFactoryPurpose {}
      private static class PrivateKeyPurpose extends KeyFactoryPurpose {}

    }

  }
  
  
  /**
   * Values are Provider objects from putProvider (possibly null) or provider names copied by
   * getOtherPurposes; getDelegationProvider resolves any non-Provider value through its toString.
   */
  private final static class PurposeMap extends HashMap {

    public Object putProvider(Purpose purpose,
                              Provider delegationProvider) {
      return super.put(purpose, delegationProvider);
    }

    // Stores a provider or a provider name for the given purpose.
    Object putDelegation(Purpose purpose, Object delegation) {
      return super.put(purpose, delegation);
    }

    /**
     * As in DelegationMap, untyped inserts are blocked, so only the two named methods add entries.
     */
    public Object put(Object key, Object value) {
      throw new UnsupportedOperationException("Use the more specific overloading.");
    }
    
  }
  
  
}
