/*
 * Round-trips XML and octet data through the DOM XMLEncryptionFactory. Each test builds an
 * EncryptedData with encrypt, sometimes with an EncryptedKey in its KeyInfo. It then usually
 * canonicalises and reparses the document, and unmarshals and decrypts it in place through context
 * and decrypt. Results are compared as inclusive canonical strings, so serialisation details such
 * as empty-element syntax do not matter. The failure cases check that wrong keys, a tampered OAEP
 * label, unparseable plaintext, wrong node lists and a foreign Type raise XMLEncryptionException.
 */
package iaik.xml.crypto.enc;

import static iaik.xml.crypto.XmlTestUtil.*;
import static org.junit.jupiter.api.Assertions.*;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.utils.KeySelectorImpl;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.crypto.enc.CipherReference;
import javax.xml.crypto.enc.EncryptedData;
import javax.xml.crypto.enc.ToBeEncrypted;
import javax.xml.crypto.enc.ToBeEncryptedOctetStream;
import javax.xml.crypto.enc.XMLEncryptionException;
import javax.xml.crypto.enc.XMLEncryptionFactory;
import javax.xml.crypto.enc.dom.DOMDecryptContext;
import javax.xml.crypto.enc.dom.DOMEncryptContext;
import javax.xml.crypto.enc.dom.DOMToBeEncryptedXML;
import javax.xml.crypto.enc.keyinfo.EncryptedKey;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** XML encryption and decryption through the provider's XMLEncryptionFactory. */
class XMLEncryptionFactoryTest {

  static final XMLEncryptionFactory FAC = XMLEncryptionFactory.getInstance("DOM", new XSecProvider());

  static final XMLSignatureFactory SIG = XMLSignatureFactory.getInstance("DOM", XSecProvider.getInstance());

  static final KeyInfoFactory KIF = KeyInfoFactory.getInstance("DOM", XSecProvider.getInstance());

  /**
   * ELEMENT and CONTENT are compared by identity (==) in the tests, so type values must be these
   * constants, not equal strings built elsewhere.
   */
  static final String XENC = "http://www.w3.org/2001/04/xmlenc#", ELEMENT = XENC + "Element",
    CONTENT = XENC + "Content", AES128 = XENC + "aes128-cbc";

  /**
   * DOC has a default and a prefixed namespace, attributes in both, and text before, inside and
   * after a child element, so a round trip must keep namespace context and mixed content; the
   * words secret and text are what the tests look for to prove the plaintext is gone.
   */
  static final String DOC = "<r xmlns=\"urn:r\" xmlns:p=\"urn:p\"><p:a at=\"1\">secret<b p:c=\"2\">text</b>tail</p:a><c/></r>";

  static Key key(String alg, int bits) throws Exception {
    KeyGenerator g = KeyGenerator.getInstance(alg);
    // init takes the key size in bits; for DESede, 168 is the effective size of a three-key triple
    // DES key.
    g.init(bits);
    return g.generateKey();
  }

  static String c14n(Node doc) throws Exception {
    // Canonicalising the whole node gives a string form, so documents are compared with string
    // equality.
    return string(service(CanonicalizationMethod.INCLUSIVE, null).transform(nodes(doc, false), validateContext(doc)));
  }

  static Element a(Document doc) {
    return (Element) doc.getElementsByTagNameNS("urn:p", "a").item(0);
  }

  static ToBeEncrypted xml(NodeList nodes, String type) {
    return new DOMToBeEncryptedXML(nodes, null, type);
  }

  static EncryptedData encrypt(ToBeEncrypted tbe, String alg, KeyInfo ki, String type, CipherReference ref,
      DOMEncryptContext ctx) throws Exception {
    // The method URI is passed with no parameter spec, and the xenc and ds prefixes are set on the
    // context before encrypt so the generated elements use them.
    EncryptedData ed = FAC.newEncryptedData(tbe, FAC.newEncryptionMethod(alg, null), ki, type, ref);
    ctx.putNamespacePrefix(XENC, "xenc");
    ctx.putNamespacePrefix(DSIG, "ds");
    ed.encrypt(ctx);
    return ed;
  }

  /** The decrypt context of the document's EncryptedData. */
  static DOMDecryptContext context(Document doc, KeySelector ks) {
    // Only the first EncryptedData of the document is used.
    return new DOMDecryptContext(ks, doc.getElementsByTagNameNS(XENC, "EncryptedData").item(0));
  }

  /** Unmarshals the context's EncryptedData and decrypts it in place; gives the document. */
  static Document decrypt(DOMDecryptContext ctx) throws Exception {
    // The owner document is read first because decryptAndReplace swaps the EncryptedData out, so
    // that node no longer leads to the result.
    Document doc = ctx.getEncryptedData().getOwnerDocument();
    FAC.unmarshalEncryptedData(ctx).decryptAndReplace(ctx);
    return doc;
  }

  /** A KeySelectorImpl whose fallback hook gives the recipient's key. */
  static KeySelector recipient(final Key key) {
    return new KeySelectorImpl() {
      // Every request, whatever its purpose or method, gets the given key; with key transport that
      // key is the one that decrypts the EncryptedKey.
      protected KeySelectorResult select(Purpose purpose, AlgorithmMethod method, XMLCryptoContext context) {
        return new KeySelectorResultImpl(key);
      }
    };
  }

  /** An element and an element's content, serialised or canonicalised, encrypted in place and decrypted again. */
  @Test
  void encryptInPlaceAndDecrypt() throws Exception {
    CanonicalizationMethod c14n = SIG.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null);
    // Each row holds an algorithm URI, a KeyGenerator name and a key size in bits; only the triple
    // DES row hands DOMToBeEncryptedXML an explicit canonicalization method, and the AES rows pass
    // null.
    Object[][] algs = { { AES128, "AES", 128 }, { XENC + "aes256-cbc", "AES", 256 }, { XENC + "tripledes-cbc", "DESede", 168 } };
    for (Object[] alg : algs) {
      for (String type : new String[] { ELEMENT, CONTENT }) {
        Document doc = parse(DOC);
        String plain = c14n(doc);
        Key k = key((String) alg[1], (Integer) alg[2]);
        // For #Element the list holds just p:a; for #Content it holds the children of p:a, which
        // are text, b and text.
        NodeList nodes = type == ELEMENT ? doc.getElementsByTagNameNS("urn:p", "a") : a(doc).getChildNodes();
        encrypt(new DOMToBeEncryptedXML(nodes, "DESede".equals(alg[1]) ? c14n : null, type), (String) alg[0], null, type, null,
          new DOMEncryptContext(k));
        String enc = c14n(doc);
        assertFalse(enc.contains("secret") || enc.contains("text"), enc);
        // A single CipherValue shows that the cipher text is inline and that one EncryptedData
        // replaced the whole selection.
        assertEquals(1, doc.getElementsByTagNameNS(XENC, "CipherValue").getLength());
        // The EncryptedData takes the place of p:a, so its parent is r, or of the children of p:a,
        // so its parent is a.
        assertEquals(type == ELEMENT ? "r" : "a", doc.getElementsByTagNameNS(XENC, "EncryptedData").item(0).getParentNode().getLocalName());
        // Decryption runs on a reparse of the canonical string rather than the live DOM, so it
        // sees what a receiver would parse.
        assertEquals(plain, c14n(decrypt(context(parse(enc), KeySelector.singletonKeySelector(k)))), alg[0] + " " + type);
      }
    }
  }

  /** The document element is replaced in place; octets go under the context's parent before its next sibling, and decrypt with the parent's namespaces. */
  @Test
  void documentElementAndOctetStream() throws Exception {
    Key k = key("AES", 128);
    Document doc = parse(DOC);
    String plain = c14n(doc);
    // DOC has no prolog or comments, so the document's only child node is r; the whole root is
    // encrypted and the EncryptedData becomes the document element.
    encrypt(xml(doc.getChildNodes(), ELEMENT), AES128, null, ELEMENT, null, new DOMEncryptContext(k));
    assertEquals("EncryptedData", doc.getDocumentElement().getLocalName());
    assertEquals(plain, c14n(decrypt(context(parse(c14n(doc)), KeySelector.singletonKeySelector(k)))));

    doc = parse("<r xmlns=\"urn:r\" xmlns:p=\"urn:p\"><p:a><c/></p:a></r>");
    // With a parent and a next sibling set, the EncryptedData for the octets goes into p:a before
    // c, and the following check finds c right after it.
    DOMEncryptContext ctx = new DOMEncryptContext(k, a(doc));
    ctx.setNextSibling(a(doc).getFirstChild());
    // The octets are a fragment using prefix p, which is declared only on the enclosing r, so
    // decryption must parse them with the parent's namespaces; the escaped &amp; comes back
    // escaped in the canonical output.
    encrypt(new ToBeEncryptedOctetStream(new ByteArrayInputStream("x<p:b at=\"&amp;\"/>y".getBytes(StandardCharsets.UTF_8))),
      AES128, null, CONTENT, null, ctx);
    assertEquals("c", a(doc).getFirstChild().getNextSibling().getLocalName());
    assertEquals("<r xmlns=\"urn:r\" xmlns:p=\"urn:p\"><p:a>x<p:b at=\"&amp;\"></p:b>y<c></c></p:a></r>",
      c14n(decrypt(context(parse(c14n(doc)), KeySelector.singletonKeySelector(k)))));
  }

  /** The content key travels in an EncryptedKey of the KeyInfo, which KeySelectorImpl decrypts with the recipient's key. */
  @Test
  void keyTransportAndKeyWrap() throws Exception {
    KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
    g.initialize(2048);
    KeyPair rsa = g.generateKeyPair(), other = g.generateKeyPair();
    Key kek = key("AES", 128);
    // OAEP uses SHA-1 with MGF1-SHA1 and a three-byte label, which the EncryptedKey carries as
    // OAEPparams.
    AlgorithmParameterSpec oaep = new OAEPParameterSpec("SHA-1", "MGF1", MGF1ParameterSpec.SHA1, new PSource.PSpecified(new byte[] { 1, 2, 3 }));
    // Each row holds a transport or wrap URI, the encrypting key, the decrypting key and the
    // parameters; the RSA rows use the pair's public and private keys, and the AES wrap row uses
    // kek both ways.
    Object[][] cases = { { XENC + "rsa-1_5", rsa.getPublic(), rsa.getPrivate(), null },
      { XENC + "rsa-oaep-mgf1p", rsa.getPublic(), rsa.getPrivate(), oaep }, { XENC + "kw-aes128", kek, kek, null } };
    for (Object[] c : cases) {
      Key cek = key("AES", 128);
      // The fresh content key cek is wrapped here, before the EncryptedKey goes into the KeyInfo
      // of the EncryptedData.
      EncryptedKey ek = FAC.newEncryptedKey(cek, FAC.newEncryptionMethod((String) c[0], (AlgorithmParameterSpec) c[3]), null, null);
      ek.encrypt(new DOMEncryptContext((Key) c[1]));
      Document doc = parse(DOC);
      String plain = c14n(doc);
      encrypt(xml(a(doc).getChildNodes(), CONTENT), AES128, KIF.newKeyInfo(List.of(ek)), CONTENT, null, new DOMEncryptContext(cek));
      Document enc = parse(c14n(doc));
      assertEquals(plain, c14n(decrypt(context(parse(c14n(enc)), recipient((Key) c[2])))), (String) c[0]);
      // Another RSA private key or a fresh AES key cannot unwrap cek, so decryption must throw.
      assertThrows(XMLEncryptionException.class, () -> decrypt(context(parse(c14n(enc)), recipient(c[2] == kek ? key("AES", 128) : other.getPrivate()))));
      NodeList params = enc.getElementsByTagNameNS(XENC, "OAEPparams");
      assertEquals(c[3] == null ? 0 : 1, params.getLength());
      if (c[3] != null) {
        // A changed OAEPparams text makes the label differ from the one used when wrapping, so
        // OAEP decoding fails; enc is used directly because only its DOM carries the edit.
        params.item(0).setTextContent("AQIDBA==");
        assertThrows(XMLEncryptionException.class, () -> decrypt(context(enc, recipient((Key) c[2]))));
      }
    }
  }

  /** The cipher text of the EncryptedData, or of its EncryptedKey (a nested decrypt context), by a same-document #id or a file relative to the base URI, base64 encoded. */
  @Test
  void cipherReferences(@TempDir Path dir) throws Exception {
    // The #c1 reference points to the data element added below, found through the Id registered on
    // the context; cipher.txt is resolved against the base URI set on the context.
    for (String uri : new String[] { "#c1", "cipher.txt" }) {
      for (boolean inKey : new boolean[] { false, true }) {
        Key kek = key("AES", 128), cek = key("AES", 128);
        // The Base64 transform turns the referenced text back into raw cipher bytes.
        CipherReference ref = FAC.newCipherReference(uri, List.of(SIG.newTransform(Transform.BASE64, (TransformParameterSpec) null)));
        EncryptedKey ek = FAC.newEncryptedKey(cek, FAC.newEncryptionMethod(XENC + "kw-aes128", null), null, inKey ? ref : null);
        ek.encrypt(new DOMEncryptContext(kek));
        Document doc = parse(DOC);
        EncryptedData ed = encrypt(xml(a(doc).getChildNodes(), CONTENT), AES128, KIF.newKeyInfo(List.of(ek)), CONTENT,
          inKey ? null : ref, new DOMEncryptContext(cek));
        // The test reads the raw cipher bytes from getCipherData().getValue() and publishes them
        // itself as base64, both in the file and in the document.
        String cipher = Base64.getEncoder().encodeToString((inKey ? ek : ed).getCipherData().getValue());
        Files.writeString(dir.resolve("cipher.txt"), cipher);
        // The same text is appended as a data element, so either URI form finds it.
        doc.getDocumentElement().appendChild(doc.createElementNS("urn:r", "data")).setTextContent(cipher);
        ((Element) doc.getDocumentElement().getLastChild()).setAttributeNS(null, "Id", "c1");
        Document enc = parse(c14n(doc));
        DOMDecryptContext ctx = context(enc, recipient(kek));
        // Id is not a DTD ID in the reparsed document, so it is registered on the context for #c1
        // to resolve.
        ctx.setIdAttributeNS((Element) enc.getElementsByTagNameNS("urn:r", "data").item(0), null, "Id");
        ctx.setBaseURI(dir.toUri().toString());
        // After decryption the content replaces the EncryptedData inside p:a, whose text joins
        // secret, text and tail.
        assertEquals("secrettexttail", a(decrypt(ctx)).getTextContent(), uri + " " + inKey);
      }
    }
  }

  /** A wrong key gives XMLEncryptionException and leaves the EncryptedData in place. */
  @Test
  void wrongKey() throws Exception {
    Document doc = parse(DOC);
    encrypt(xml(doc.getElementsByTagNameNS("urn:p", "a"), ELEMENT), AES128, null, ELEMENT, null, new DOMEncryptContext(key("AES", 128)));
    // An AES key of the right size decrypts to garbage, and a DESede key does not fit aes128-cbc;
    // both must throw and leave the EncryptedData in place, which is why the loop can reuse doc.
    for (Key wrong : new Key[] { key("AES", 128), key("DESede", 168) }) {
      DOMDecryptContext ctx = context(doc, KeySelector.singletonKeySelector(wrong));
      assertThrows(XMLEncryptionException.class, () -> decrypt(ctx));
      assertEquals(1, doc.getElementsByTagNameNS(XENC, "EncryptedData").getLength());
    }
    // the right key, but a plaintext that does not parse (as a wrong key may give): also XMLEncryptionException
    Key k = key("AES", 128);
    Document bad = parse("<r/>");
    // "<a>" is an unclosed element, so the correctly decrypted octets fail to parse as content.
    encrypt(new ToBeEncryptedOctetStream(new ByteArrayInputStream("<a>".getBytes())), AES128, null, CONTENT, null,
      new DOMEncryptContext(k, bad.getDocumentElement()));
    assertThrows(XMLEncryptionException.class, () -> decrypt(context(bad, KeySelector.singletonKeySelector(k))));
  }

  /** A fresh IV heads each cipher text; any padding bytes before the padding length are accepted. */
  @Test
  void ivAndPadding() throws Exception {
    Key k = key("AES", 128);
    byte[][] values = new byte[2][];
    for (int i = 0; i < 2; i++) {
      Document doc = parse("<r/>");
      // "hello" is 5 bytes and pads to one 16-byte block; with the 16-byte IV in front, the cipher
      // value is 32 bytes.
      values[i] = encrypt(new ToBeEncryptedOctetStream(new ByteArrayInputStream("hello".getBytes())), AES128, null, CONTENT,
        null, new DOMEncryptContext(k, doc.getDocumentElement())).getCipherData().getValue();
      assertEquals(32, values[i].length);
    }
    // The first 16 bytes are the IV, which must differ between the two encryptions under the same
    // key.
    assertFalse(Arrays.equals(Arrays.copyOf(values[0], 16), Arrays.copyOf(values[1], 16)));

    // The block is padded by hand: 5 plaintext bytes, 10 arbitrary bytes of 0xA5 at indexes 5 to
    // 14, and a last byte of 11 that counts those 10 plus itself, so 5 + 11 = 16.
    byte[] iv = new byte[16], block = Arrays.copyOf("hello".getBytes(), 16);
    new SecureRandom().nextBytes(iv);
    Arrays.fill(block, 5, 15, (byte) 0xA5);
    block[15] = 11;
    // NoPadding keeps the hand-made padding as it is, whereas PKCS5 padding would need every pad
    // byte to equal the pad length.
    Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
    aes.init(Cipher.ENCRYPT_MODE, k, new IvParameterSpec(iv));
    // value holds the IV in its first 16 bytes, and doFinal writes the single cipher block at
    // offset 16.
    byte[] value = Arrays.copyOf(iv, 32);
    aes.doFinal(block, 0, 16, value, 16);
    // The hand-written EncryptedData has no KeyInfo, so the singleton selector alone supplies the
    // key.
    Document doc = parse("<r><EncryptedData xmlns=\"" + XENC + "\" Type=\"" + CONTENT + "\"><EncryptionMethod Algorithm=\"" + AES128
      + "\"/><CipherData><CipherValue>" + Base64.getEncoder().encodeToString(value)
      + "</CipherValue></CipherData></EncryptedData></r>");
    assertEquals("hello", decrypt(context(doc, KeySelector.singletonKeySelector(k))).getDocumentElement().getTextContent());
  }

  /** #Element needs one element, #Content siblings; only those types decrypt in place. */
  @Test
  void typeChecks() throws Exception {
    Key k = key("AES", 128);
    Document doc = parse(DOC);
    // The first list holds text nodes as well as b, which is not the one element #Element needs;
    // the second holds every element of the document, nested rather than siblings, which #Content
    // rejects.
    NodeList[] wrong = { a(doc).getChildNodes(), doc.getElementsByTagNameNS("*", "*") };
    for (int i = 0; i < wrong.length; i++) {
      String type = i == 0 ? ELEMENT : CONTENT;
      NodeList nodes = wrong[i];
      assertThrows(XMLEncryptionException.class, () -> encrypt(xml(nodes, type), AES128, null, type, null, new DOMEncryptContext(k)));
    }
    // A Type other than #Element or #Content still encrypts octets, but decryptAndReplace refuses
    // it.
    encrypt(new ToBeEncryptedOctetStream(new ByteArrayInputStream("<x/>".getBytes())), AES128, null, "urn:other", null,
      new DOMEncryptContext(k, a(doc)));
    assertThrows(XMLEncryptionException.class, () -> decrypt(context(doc, KeySelector.singletonKeySelector(k))));
  }
}
