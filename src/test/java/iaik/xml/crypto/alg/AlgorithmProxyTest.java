/*
 * Checks that XSecProvider's services, registered under XML Security algorithm URIs, produce
 * results that BouncyCastle's algorithm of the matching standard name accepts or reproduces. It
 * covers digests, signatures, MACs (including truncation by HMACOutputLength), block ciphers, key
 * transport and key wrap, key factories, and the AlgorithmParameters that carry PSS, OAEP and HMAC
 * settings. The key pairs are generated once in static fields and shared by every test. The last
 * test installs a provider whose SHA-256 and SHA256withRSA are MD5 ones, so that delegation shows
 * up directly in digest values and signature checks.
 */
package iaik.xml.crypto.alg;

import static org.junit.jupiter.api.Assertions.*;

import iaik.xml.crypto.XSecProvider;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.*;
import java.security.spec.*;
import java.util.Arrays;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.crypto.dsig.spec.HMACParameterSpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.Test;

/** The MessageDigest, Signature, Mac, Cipher, KeyFactory and AlgorithmParameters proxies. */
class AlgorithmProxyTest {

  static final String DS = "http://www.w3.org/2000/09/xmldsig#", MORE = "http://www.w3.org/2001/04/xmldsig-more#",
    MORE07 = "http://www.w3.org/2007/05/xmldsig-more#", ENC = "http://www.w3.org/2001/04/xmlenc#";
  static final Provider XSEC = XSecProvider.getInstance(), BC = new BouncyCastleProvider();
  static final byte[] DATA = "to be protected".getBytes(StandardCharsets.UTF_8);
  /**
   * Generated at class load with the default providers, and pair turns checked exceptions into
   * IllegalStateException because static initializers cannot throw them.
   */
  static final KeyPair RSA = pair("RSA", 2048), DSA = pair("DSA", 1024), EC = pair("EC", 256);

  static KeyPair pair(String alg, int size) {
    try {
      KeyPairGenerator g = KeyPairGenerator.getInstance(alg);
      g.initialize(size);
      return g.generateKeyPair();
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Fills the key with random bytes, and the algorithm name is only the key's label.
   */
  static SecretKey key(String alg, int bytes) {
    byte[] k = new byte[bytes];
    new SecureRandom().nextBytes(k);
    return new SecretKeySpec(k, alg);
  }

  static String enc(String uri) {
    return URLEncoder.encode(uri, StandardCharsets.UTF_8);
  }

  @Test
  void digestsMatchTheirAlgorithm() throws Exception {
    String[][] t = { { DS + "sha1", "SHA-1" }, { MORE + "sha224", "SHA-224" }, { ENC + "sha256", "SHA-256" },
      { MORE + "sha384", "SHA-384" }, { ENC + "sha512", "SHA-512" }, { ENC + "ripemd160", "RIPEMD160" },
      { MORE + "md5", "MD5" } };
    for (String[] r : t) {
      MessageDigest md = MessageDigest.getInstance(r[0], XSEC);
      // Feeding the first 3 bytes and then the rest checks that the proxy keeps its state between
      // update calls.
      md.update(DATA, 0, 3);
      md.update(DATA, 3, DATA.length - 3);
      assertArrayEquals(MessageDigest.getInstance(r[1], BC).digest(DATA), md.digest(), r[0]);
    }
  }

  static byte[] sign(String uri, PrivateKey key, AlgorithmParameterSpec params) throws Exception {
    Signature s = Signature.getInstance(uri, XSEC);
    // Parameters are set before initSign, so they apply to this signing.
    if (params != null) s.setParameter(params);
    s.initSign(key);
    s.update(DATA);
    return s.sign();
  }

  static boolean verify(Signature s, PublicKey key, byte[] sig, byte[] data) throws Exception {
    s.initVerify(key);
    s.update(data);
    return s.verify(sig);
  }

  @Test
  void signaturesSignAndVerify() throws Exception {
    // URI, key, the algorithm BouncyCastle checks the signature with
    Object[][] t = { { DS + "rsa-sha1", RSA, "SHA1withRSA" }, { MORE + "rsa-ripemd160", RSA, "RIPEMD160withRSA" },
      { "http://www.w3.org/2001/04/xmldsig-more/rsa-ripemd160", RSA, "RIPEMD160withRSA" },
      { MORE + "rsa-sha224", RSA, "SHA224withRSA" }, { MORE + "rsa-sha256", RSA, "SHA256withRSA" },
      { MORE + "rsa-sha384", RSA, "SHA384withRSA" }, { MORE + "rsa-sha512", RSA, "SHA512withRSA" },
      { MORE + "rsa-md5", RSA, "MD5withRSA" }, { DS + "dsa-sha1", DSA, "SHA1withDSA" },
      { MORE + "ecdsa-sha1", EC, "SHA1withECDSA" },
      { "http://www.buergerkarte.at/namespaces/ecdsa/20020630#ecdsa-sha1", EC, "SHA1withECDSA" },
      { MORE07 + "ecdsa-ripemd160", EC, "RIPEMD160withECDSA" }, { MORE + "ecdsa-sha224", EC, "SHA224withECDSA" },
      { MORE + "ecdsa-sha256", EC, "SHA256withECDSA" }, { MORE + "ecdsa-sha384", EC, "SHA384withECDSA" },
      { MORE + "ecdsa-sha512", EC, "SHA512withECDSA" }, { MORE07 + "rsa-pss", RSA, "SHA256withRSAandMGF1" },
      { MORE07 + "sha1-rsa-MGF1", RSA, "SHA1withRSAandMGF1" }, { MORE07 + "sha224-rsa-MGF1", RSA, "SHA224withRSAandMGF1" },
      { MORE07 + "sha256-rsa-MGF1", RSA, "SHA256withRSAandMGF1" }, { MORE07 + "sha384-rsa-MGF1", RSA, "SHA384withRSAandMGF1" },
      { MORE07 + "sha512-rsa-MGF1", RSA, "SHA512withRSAandMGF1" },
      { MORE07 + "ripemd128-rsa-MGF1", RSA, "RIPEMD128withRSAandMGF1" },
      { MORE07 + "ripemd160-rsa-MGF1", RSA, "RIPEMD160withRSAandMGF1" }, { MORE07 + "md2-rsa-MGF1", RSA, null },
      { MORE07 + "md5-rsa-MGF1", RSA, null }, { MORE07 + "whirlpool-rsa-MGF1", RSA, null } };
    // Each URI must verify its own signature and reject the same signature over 3 zero bytes.
    // Where the third column is not null, BouncyCastle must also verify the signature under that
    // name, which shows which algorithm the URI stands for. Rows with null get no such check.
    for (Object[] r : t) {
      String uri = (String) r[0];
      KeyPair kp = (KeyPair) r[1];
      byte[] sig = sign(uri, kp.getPrivate(), null);
      assertTrue(verify(Signature.getInstance(uri, XSEC), kp.getPublic(), sig, DATA), uri);
      assertFalse(verify(Signature.getInstance(uri, XSEC), kp.getPublic(), sig, new byte[3]), uri);
      if (r[2] != null) assertTrue(verify(Signature.getInstance((String) r[2], BC), kp.getPublic(), sig, DATA), uri);
    }
    // RSA-PSS with other parameters, through its AlgorithmParameters class and their encoding
    AlgorithmParameters ap = AlgorithmParameters.getInstance(MORE07 + "rsa-pss", XSEC);
    // SHA-512, MGF1 with SHA-512, 64-byte salt, trailer field 1. ap2 is built only from ap's
    // encoding, so the test depends on that encoding round trip.
    ap.init(new PSSParameterSpec("SHA-512", "MGF1", MGF1ParameterSpec.SHA512, 64, 1));
    AlgorithmParameters ap2 = AlgorithmParameters.getInstance(MORE07 + "rsa-pss", XSEC);
    ap2.init(ap.getEncoded());
    byte[] sig = sign(MORE07 + "rsa-pss", RSA.getPrivate(), ap2.getParameterSpec(PSSParameterSpec.class));
    // The default PSS URI matched SHA256withRSAandMGF1 above, so this verification passes only if
    // the decoded SHA-512 parameters were applied.
    assertTrue(verify(Signature.getInstance("SHA512withRSAandMGF1", BC), RSA.getPublic(), sig, DATA));
  }

  @Test
  void macsWithHMACOutputLength() throws Exception {
    String[][] t = { { DS + "hmac-sha1", "HmacSHA1" }, { MORE + "hmac-sha224", "HmacSHA224" },
      { MORE + "hmac-sha256", "HmacSHA256" }, { MORE + "hmac-sha384", "HmacSHA384" },
      { MORE + "hmac-sha512", "HmacSHA512" }, { MORE + "hmac-ripemd160", "HmacRIPEMD160" },
      { MORE + "hmac-md5", "HmacMD5" } };
    // One 20-byte key serves every MAC in the loop.
    SecretKey k = key("HMAC", 20);
    for (String[] r : t) {
      Mac ref = Mac.getInstance(r[1], BC);
      ref.init(k);
      byte[] full = ref.doFinal(DATA);
      Mac mac = Mac.getInstance(r[0], XSEC);
      mac.init(k);
      assertArrayEquals(full, mac.doFinal(DATA), r[0]);
      // the URI is an alias of the HMACOutputLength parameters
      AlgorithmParameters ap = AlgorithmParameters.getInstance(r[0], XSEC);
      // 84 bits is 10 whole bytes plus 4 bits, so the truncated MAC is 11 bytes long and the low 4
      // bits of the last byte are cleared, which is why cut[10] is masked with 0xf0.
      ap.init(new HMACParameterSpec(84));
      // The spec is decoded under the name HMACOutputLength from an encoding made under the URI,
      // so both names must share one parameter format.
      AlgorithmParameters ap2 = AlgorithmParameters.getInstance("HMACOutputLength", XSEC);
      ap2.init(ap.getEncoded());
      mac.init(k, ap2.getParameterSpec(HMACParameterSpec.class));
      byte[] cut = Arrays.copyOf(full, 11);
      cut[10] &= (byte) 0xf0;
      assertEquals(11, mac.getMacLength());
      assertArrayEquals(cut, mac.doFinal(DATA), r[0]);
      // An output length one byte beyond the full MAC is rejected; for SHA-256, 32 bytes gives 264
      // bits.
      assertThrows(InvalidAlgorithmParameterException.class,
        () -> mac.init(k, new HMACParameterSpec(8 * full.length + 8)));
    }
  }

  @Test
  void ciphersRoundTrip() throws Exception {
    Object[][] blocks = { { ENC + "aes128-cbc", key("AES", 16) }, { ENC + "aes192-cbc", key("AES", 24) },
      { ENC + "aes256-cbc", key("AES", 32) }, { ENC + "tripledes-cbc", key("DESede", 24) },
      { MORE + "camellia128-cbc", key("Camellia", 16) }, { MORE + "camellia192-cbc", key("Camellia", 24) },
      { MORE + "camellia256-cbc", key("Camellia", 32) }, { MORE + "arcfour", key("ARCFOUR", 16) } };
    for (Object[] r : blocks) {
      assertArrayEquals(DATA, roundTrip((String) r[0], (Key) r[1], XSEC), (String) r[0]);
    }
    // undoARCFourBugFix rebinds the arcfour URI to DESede, and back, after it has been used
    ((XSecProvider) XSEC).undoARCFourBugFix(true);
    // A block size of 8 belongs to DESede, whereas the arcfour stream cipher reports 0 once it is
    // rebound back.
    assertEquals(8, Cipher.getInstance(enc(MORE + "arcfour"), XSEC).getBlockSize());
    assertArrayEquals(DATA, roundTrip(MORE + "arcfour", key("DESede", 24), XSEC));
    ((XSecProvider) XSEC).undoARCFourBugFix(false);
    assertEquals(0, Cipher.getInstance(enc(MORE + "arcfour"), XSEC).getBlockSize());

    // key transport and key wrap: URI, wrapping key, unwrapping key
    Object[][] wraps = { { ENC + "rsa-1_5", RSA.getPublic(), RSA.getPrivate() },
      { ENC + "rsa-oaep-mgf1p", RSA.getPublic(), RSA.getPrivate() }, { ENC + "kw-tripledes", key("DESede", 24), null },
      { ENC + "kw-aes128", key("AES", 16), null }, { ENC + "kw-aes192", key("AES", 24), null },
      { ENC + "kw-aes256", key("AES", 32), null }, { MORE + "kw-camellia128", key("Camellia", 16), null },
      { MORE + "kw-camellia192", key("Camellia", 24), null }, { MORE + "kw-camellia256", key("Camellia", 32), null } };
    // One 16-byte AES content key is wrapped under every algorithm in the table.
    SecretKey cek = key("AES", 16);
    for (Object[] r : wraps) {
      // The symmetric wraps unwrap with the same key, and the RSA ones unwrap with the private key
      // of the pair.
      Key unwrapKey = (Key) (r[2] != null ? r[2] : r[1]);
      Cipher c = Cipher.getInstance(enc((String) r[0]), XSEC);
      c.init(Cipher.WRAP_MODE, (Key) r[1]);
      byte[] wrapped = c.wrap(cek);
      c.init(Cipher.UNWRAP_MODE, unwrapKey);
      assertArrayEquals(cek.getEncoded(), c.unwrap(wrapped, "AES", Cipher.SECRET_KEY).getEncoded(), (String) r[0]);
    }
    // RSA-OAEP with OAEPparams, through its AlgorithmParameters class
    AlgorithmParameters ap = AlgorithmParameters.getInstance(ENC + "rsa-oaep-mgf1p", XSEC);
    // The label is DATA, given through PSource.PSpecified, so encryption and decryption must use
    // the same label.
    ap.init(new OAEPParameterSpec("SHA-1", "MGF1", MGF1ParameterSpec.SHA1, new PSource.PSpecified(DATA)));
    Cipher c = Cipher.getInstance(enc(ENC + "rsa-oaep-mgf1p"), XSEC);
    c.init(Cipher.ENCRYPT_MODE, RSA.getPublic(), ap);
    byte[] ct = c.doFinal(cek.getEncoded());
    c.init(Cipher.DECRYPT_MODE, RSA.getPrivate(), ap);
    assertArrayEquals(cek.getEncoded(), c.doFinal(ct));
    c.init(Cipher.DECRYPT_MODE, RSA.getPrivate());
    // Without the parameters, decryption uses the default label, so the padding check fails on a
    // ciphertext made with the DATA label.
    assertThrows(GeneralSecurityException.class, () -> c.doFinal(ct));
  }

  static byte[] roundTrip(String uri, Key k, Provider p) throws Exception {
    Cipher c = Cipher.getInstance(enc(uri), p);
    c.init(Cipher.ENCRYPT_MODE, k);
    byte[] ct = c.doFinal(DATA), iv = c.getIV();
    // The ciphertext must not start with the plaintext.
    assertFalse(Arrays.equals(DATA, Arrays.copyOf(ct, DATA.length)));
    // An IV is handed back only when the cipher produced one, and a null IV means null parameters,
    // as for arcfour here.
    c.init(Cipher.DECRYPT_MODE, k, iv == null ? null : new IvParameterSpec(iv));
    return c.doFinal(ct);
  }

  @Test
  void keyFactoriesForEveryAliasURI() throws Exception {
    Map<String, KeyPair> pairs = Map.of("RSAProxy", RSA, "DSAProxy", DSA, "ECDSAProxy", EC);
    int n = 0;
    for (String k : XSEC.stringPropertyNames()) {
      if (!k.startsWith("Alg.Alias.KeyFactory.")) continue;
      // "Alg.Alias.KeyFactory." is 21 characters long, so what remains is the alias URI.
      String uri = k.substring(21);
      // The alias target has to be RSAProxy, DSAProxy or ECDSAProxy, because any other target
      // gives a null pair and the loop stops with an exception.
      KeyPair kp = pairs.get(XSEC.getProperty(k));
      // as KeySelectorImpl gets it
      KeyFactory kf = KeyFactory.getInstance(uri,
        XSecProvider.getDelegationProvider("KeyFactory." + uri, XSecProvider.Purpose.KeyFactoryPurpose.PUBLIC));
      assertEquals(kp.getPublic(), kf.generatePublic(new X509EncodedKeySpec(kp.getPublic().getEncoded())), uri);
      assertEquals(kp.getPrivate(), kf.generatePrivate(new PKCS8EncodedKeySpec(kp.getPrivate().getEncoded())), uri);
      assertEquals(kp.getPublic(), kf.translateKey(kp.getPublic()), uri);
      KeyPair other = kp == RSA ? EC : RSA;
      // A key of the other type, EC for RSA and RSA otherwise, cannot be translated.
      assertThrows(InvalidKeyException.class, () -> kf.translateKey(other.getPublic()), uri);
      n++;
    }
    // The count fixes how many KeyFactory aliases the provider registers, so adding or removing
    // one changes this number.
    assertEquals(29, n);
  }

  /** A provider whose SHA-256 digest and SHA256withRSA signature are really MD5 ones. */
  static final Provider FAKE = new Provider("AlgorithmProxyTestMD5", "1", "MD5 under other names") {
    {
      // Uses BouncyCastle's MD5 classes under SHA names, so a delegated digest gives 16 bytes
      // instead of 32.
      put("MessageDigest.SHA-256", "org.bouncycastle.jcajce.provider.digest.MD5$Digest");
      put("Signature.SHA256withRSA", "org.bouncycastle.jcajce.provider.asymmetric.rsa.DigestSignatureSpi$MD5");
    }
  };

  @Test
  void delegationMovesTheProxy() throws Exception {
    String sha256 = ENC + "sha256", rsaSha256 = MORE + "rsa-sha256";
    byte[] md5 = MessageDigest.getInstance("MD5").digest(DATA);
    Security.addProvider(FAKE);
    try {
      // Delegating by provider name routes the SHA-256 URI to the MD5 digest.
      XSecProvider.setDelegationProvider("MessageDigest.SHA-256", FAKE.getName());
      assertArrayEquals(md5, MessageDigest.getInstance(sha256, XSEC).digest(DATA));
      XSecProvider.setDelegationProvider("MessageDigest.SHA-256", (String) null);
      // Clearing with a null name brings back the real 32-byte SHA-256.
      assertEquals(32, MessageDigest.getInstance(sha256, XSEC).digest(DATA).length);
      XSecProvider.setDelegationProvider("MessageDigest.SHA-256", FAKE, null);
      assertArrayEquals(md5, MessageDigest.getInstance(sha256, XSEC).digest(DATA));

      // per purpose: only signing moves
      XSecProvider.setDelegationProvider("Signature.SHA256withRSA", FAKE, XSecProvider.Purpose.SignaturePurpose.SIGN);
      // Only signing is delegated, so this signature is an MD5withRSA one.
      byte[] sig = sign(rsaSha256, RSA.getPrivate(), null);
      assertTrue(verify(Signature.getInstance("MD5withRSA"), RSA.getPublic(), sig, DATA));
      // Verification is not delegated and uses the real SHA256withRSA, so it rejects the MD5
      // signature.
      assertFalse(verify(Signature.getInstance(rsaSha256, XSEC), RSA.getPublic(), sig, DATA));
      // without late instantiation the proxy picks its delegate before it knows the purpose
      XSecProvider.setSysProperty("iaik.xml.crypto.XSecProvider.lateAlgorithmInstantiation", "false");
      try {
        sig = sign(rsaSha256, RSA.getPrivate(), null);
      } finally {
        // Setting null clears the property again, even if signing throws.
        XSecProvider.setSysProperty("iaik.xml.crypto.XSecProvider.lateAlgorithmInstantiation", null);
      }
      assertTrue(verify(Signature.getInstance("SHA256withRSA"), RSA.getPublic(), sig, DATA));
    } finally {
      // Delegations are cleared and the provider removed, so later tests get the real algorithms.
      XSecProvider.setDelegationProvider("MessageDigest.SHA-256", null, null);
      XSecProvider.setDelegationProvider("Signature.SHA256withRSA", null, null);
      Security.removeProvider(FAKE.getName());
    }
  }

}
