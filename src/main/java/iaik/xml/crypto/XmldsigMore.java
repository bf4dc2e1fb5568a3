/*
 * Holds algorithm identifier URIs as string constants, each built by appending a fragment to one
 * of two namespace base strings, the 2001 one or the 2007 one. Callers compare these values
 * against algorithm attributes, so each constant's exact text matters. Every constant is a
 * compile-time constant expression except SIGNATURE_RSA_RIPEMD160, so the rest are inlined into
 * classes that use them, and changing one means recompiling those classes. The private constructor
 * stops anyone creating an instance.
 */
package iaik.xml.crypto;

/**
 * Utility class to hold the definition of algorithm IDs
 * that are not defined by the <code>javax.xml.crypto.dsig</code> package.
 * 
 */
public final class XmldsigMore
{

  // ns
  public final static String XMLDSIG_MORE_NS_2001 = "http://www.w3.org/2001/04/xmldsig-more#";
  /**
   * Second base namespace, used for ECDSA-RIPEMD160, RSA-PSS and the combined digest-plus-MGF1
   * identifiers below.
   */
  public final static String XMLDSIG_MORE_NS_2007 = "http://www.w3.org/2007/05/xmldsig-more#";

  //Digest
  public final static String DIGEST_MD5 = XMLDSIG_MORE_NS_2001 + "md5";
  public final static String DIGEST_SHA224 = XMLDSIG_MORE_NS_2001 + "sha224";
  public final static String DIGEST_SHA384 = XMLDSIG_MORE_NS_2001 + "sha384";

  // Signature RSA
  public final static String SIGNATURE_RSA_SHA224 = XMLDSIG_MORE_NS_2001 + "rsa-sha224";
  public final static String SIGNATURE_RSA_SHA256 = XMLDSIG_MORE_NS_2001 + "rsa-sha256";  
  public final static String SIGNATURE_RSA_SHA384 = XMLDSIG_MORE_NS_2001 + "rsa-sha384";
  public final static String SIGNATURE_RSA_SHA512 = XMLDSIG_MORE_NS_2001 + "rsa-sha512";
  public final static String SIGNATURE_RSA_MD5 = XMLDSIG_MORE_NS_2001 + "rsa-md5";
  /**
   * The substring drops the trailing '#' of the 2001 base, so this value ends in
   * "xmldsig-more/rsa-ripemd160" and is not a '#' fragment. It is therefore a different string
   * from SIGNATURE_RSA_RIPEMD160_ERRATA, and string equality treats the two as separate
   * algorithms. Because it calls substring, it is computed when the class initializes and is not
   * inlined at compile time.
   */
  public final static String SIGNATURE_RSA_RIPEMD160 = XMLDSIG_MORE_NS_2001.substring( 0,
      XMLDSIG_MORE_NS_2001.length() - 1) + "/rsa-ripemd160";
  public final static String SIGNATURE_RSA_RIPEMD160_ERRATA = XMLDSIG_MORE_NS_2001 + "rsa-ripemd160";

  // HMAC
  public final static String SIGNATURE_HMAC_SHA224 = XMLDSIG_MORE_NS_2001 + "hmac-sha224";
  public final static String SIGNATURE_HMAC_SHA256 = XMLDSIG_MORE_NS_2001 + "hmac-sha256";
  public final static String SIGNATURE_HMAC_SHA384 = XMLDSIG_MORE_NS_2001 + "hmac-sha384";
  public final static String SIGNATURE_HMAC_SHA512 = XMLDSIG_MORE_NS_2001 + "hmac-sha512";
  public final static String SIGNATURE_HMAC_RIPEMD160 = XMLDSIG_MORE_NS_2001 + "hmac-ripemd160";
  public final static String SIGNATURE_HMAC_MD5 = XMLDSIG_MORE_NS_2001 + "hmac-md5";

  // ECDSA
  public final static String SIGNATURE_ECDSA_SHA1 = XMLDSIG_MORE_NS_2001 + "ecdsa-sha1";
  public final static String SIGNATURE_ECDSA_SHA224 = XMLDSIG_MORE_NS_2001 + "ecdsa-sha224";
  public final static String SIGNATURE_ECDSA_SHA256 = XMLDSIG_MORE_NS_2001 + "ecdsa-sha256";
  public final static String SIGNATURE_ECDSA_SHA384 = XMLDSIG_MORE_NS_2001 + "ecdsa-sha384";
  public final static String SIGNATURE_ECDSA_SHA512 = XMLDSIG_MORE_NS_2001 + "ecdsa-sha512";
  /**
   * This is the only ECDSA identifier built on the 2007 base instead of the 2001 base.
   */
  public final static String SIGNATURE_ECDSA_RIPEMD160 = XMLDSIG_MORE_NS_2007 + "ecdsa-ripemd160";

  // RSA-PSS
  public final static String SIGNATURE_RSA_SSA_PSS = XMLDSIG_MORE_NS_2007 + "rsa-pss";
  /**
   * Names the MGF1 mask generation function as a parameter of the RSA-PSS identifier above, not as
   * a signature algorithm on its own.
   */
  public final static String ALGORITHM_PARAMETER_MGF1 = XMLDSIG_MORE_NS_2007 + "MGF1";

  /**
   * Each of these names a digest together with RSA and MGF1 in a single identifier, all on the
   * 2007 base.
   */
  public final static String SIGNATURE_RSA_MD2_MGF1 = XMLDSIG_MORE_NS_2007 + "md2-rsa-MGF1";
  public final static String SIGNATURE_RSA_MD5_MGF1 = XMLDSIG_MORE_NS_2007 + "md5-rsa-MGF1";
  public final static String SIGNATURE_RSA_SHA1_MGF1 = XMLDSIG_MORE_NS_2007 + "sha1-rsa-MGF1";
  public final static String SIGNATURE_RSA_SHA224_MGF1 = XMLDSIG_MORE_NS_2007 + "sha224-rsa-MGF1";
  public final static String SIGNATURE_RSA_SHA256_MGF1 = XMLDSIG_MORE_NS_2007 + "sha256-rsa-MGF1";
  public final static String SIGNATURE_RSA_SHA384_MGF1 = XMLDSIG_MORE_NS_2007 + "sha384-rsa-MGF1";
  public final static String SIGNATURE_RSA_SHA512_MGF1 = XMLDSIG_MORE_NS_2007 + "sha512-rsa-MGF1";
  public final static String SIGNATURE_RSA_RIPEMD128_MGF1 = XMLDSIG_MORE_NS_2007 + "ripemd128-rsa-MGF1";
  public final static String SIGNATURE_RSA_RIPEMD160_MGF1 = XMLDSIG_MORE_NS_2007 + "ripemd160-rsa-MGF1";
  public final static String SIGNATURE_RSA_WHIRLPOOL_MGF1 = XMLDSIG_MORE_NS_2007 + "whirlpool-rsa-MGF1";

  // Encryption
  public final static String ENCRYPTION_ARCFOUR = XMLDSIG_MORE_NS_2001 + "arcfour";

  /**
   * Camellia block cipher identifiers for CBC mode, at three key sizes.
   */
  public final static String ENCRYPTION_CAMELLIA128_CBC = XMLDSIG_MORE_NS_2001 + "camellia128-cbc";
  public final static String ENCRYPTION_CAMELLIA192_CBC = XMLDSIG_MORE_NS_2001 + "camellia192-cbc";
  public final static String ENCRYPTION_CAMELLIA256_CBC = XMLDSIG_MORE_NS_2001 + "camellia256-cbc";

  /**
   * Camellia key-wrap identifiers, matching the three CBC key sizes above.
   */
  public final static String ENCRYPTION_KW_CAMELLIA128 = XMLDSIG_MORE_NS_2001 + "kw-camellia128";
  public final static String ENCRYPTION_KW_CAMELLIA192 = XMLDSIG_MORE_NS_2001 + "kw-camellia192";
  public final static String ENCRYPTION_KW_CAMELLIA256 = XMLDSIG_MORE_NS_2001 + "kw-camellia256";

  // no instantiation allowed
  private XmldsigMore ()
  {
  }
}
