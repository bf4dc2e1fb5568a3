/*
 * Tests the provider's KeyInfoFactory and KeySelectorImpl. keys runs once before all tests and
 * fills the shared static state: a root, an end-entity certificate it issues, an unrelated root,
 * an EC signer on the end-entity key, the RSA key of the first shared signer and a fresh DSA key.
 * The round-trip test marshals a full KeyInfo and reads it back across this provider and the
 * JDK's. The other tests sign documents with different KeyInfo contents and check which key
 * KeySelectorImpl picks and in which order it tries the sources. They also check the fail reason
 * it reports when nothing fits.
 */
package iaik.xml.crypto.dsig;

import static iaik.xml.crypto.XmlTestUtil.*;
import static iaik.xml.crypto.dsig.XMLSignatureFactoryTest.*;
import static org.junit.jupiter.api.Assertions.*;

import iaik.pki.TestCerts;
import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.XmldsigMore;
import iaik.xml.crypto.utils.KeySelectorImpl;
import iaik.xml.crypto.utils.X509KeySelectorResult;

import java.math.BigInteger;
import java.security.KeyException;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.X509CRL;
import java.util.Base64;
import java.util.List;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector.Purpose;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.KeyName;
import javax.xml.crypto.dsig.keyinfo.KeyValue;
import javax.xml.crypto.dsig.keyinfo.RetrievalMethod;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.keyinfo.X509IssuerSerial;

import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** KeyInfo structures of the provider's KeyInfoFactory, and key selection with KeySelectorImpl. */
class KeyInfoTest {

  /**
   * Shared by every test and by FALLBACK, on its own XSecProvider instance.
   */
  static final KeyInfoFactory KIF = KeyInfoFactory.getInstance("DOM", new XSecProvider());

  /**
   * Set in keys: root issues ee, and other is a separate root with no link to root, used where
   * names or keys must not match.
   */
  static TestCerts root, ee, other;

  /**
   * rsa is the verifying key of SIGNERS.get(0); dsa is a fresh 2048-bit DSA key used only as
   * KeyValue content.
   */
  static PublicKey rsa, dsa;

  /**
   * ECDSA-SHA256 on ee's key pair, so an X509Data holding ee.cert can verify what it signs.
   */
  static Signer ec;

  @BeforeAll
  static void keys() throws Exception {
    root = TestCerts.root("CN=Root");
    ee = root.issue("CN=Signer,O=Test", false);
    other = TestCerts.root("CN=Other");
    ec = new Signer(SignatureMethod.ECDSA_SHA256, null, ee.keys.getPrivate(), ee.keys.getPublic());
    // The RSA private key of the same shared signer is used again later for RSA-SHA224.
    rsa = (PublicKey) SIGNERS.get(0).verify();
    KeyPairGenerator g = KeyPairGenerator.getInstance("DSA");
    g.initialize(2048);
    dsa = g.generateKeyPair().getPublic();
  }

  static String subject(TestCerts c) {
    // X500Principal.getName() gives the RFC 2253 form, which the tests expect back from
    // X509SubjectName and X509IssuerName.
    return c.cert.getSubjectX500Principal().getName();
  }

  static X509IssuerSerial issuerSerial(String issuer, BigInteger serial) {
    return KIF.newX509IssuerSerial(issuer, serial);
  }

  static KeyInfo keyInfo(XMLStructure... content) {
    return KIF.newKeyInfo(List.of(content));
  }

  /** Marshals each factory's KeyInfo and unmarshals it with each factory (ours, the JDK's). */
  @Test
  void keyInfoFactoryRoundTrip() throws Exception {
    // The factory must be the provider's own class, not the JDK's.
    assertInstanceOf(iaik.xml.crypto.dsig.keyinfo.KeyInfoFactory.class, KIF);
    // An empty CRL from root, dated TestCerts.NOW and signed with root's private key, to travel
    // inside X509Data.
    X509CRL crl = new JcaX509CRLConverter().getCRL(new X509v2CRLBuilder(root.name(), TestCerts.NOW)
      .build(TestCerts.signer(root.keys.getPrivate())));
    // Raw subject key identifier bytes; only equality of the round-tripped array is checked.
    byte[] ski = { 1, 2, 3 };
    // In content order: after the KeyName, the three KeyValues sit at indices 1 to 3.
    PublicKey[] keys = { rsa, dsa, ee.keys.getPublic() };
    // The JDK's own XML Signature provider is registered under the name XMLDSig.
    KeyInfoFactory jdk = KeyInfoFactory.getInstance("DOM", Security.getProvider("XMLDSig"));
    // Writer and reader pairs: ours to ours, ours to the JDK's, and the JDK's to ours.
    for (KeyInfoFactory[] f : new KeyInfoFactory[][] { { KIF, KIF }, { KIF, jdk }, { jdk, KIF } }) {
      Document doc = parse("<doc/>");
      // Content indices checked below: 0 KeyName, 1 to 3 KeyValues, 4 X509Data (certificate,
      // subject name, issuer and serial, CRL, SKI in that order), 5 RetrievalMethod. The KeyInfo
      // gets Id ki and becomes the first child of doc.
      f[0].newKeyInfo(List.of(f[0].newKeyName("signer"), f[0].newKeyValue(rsa), f[0].newKeyValue(dsa),
        f[0].newKeyValue(ee.keys.getPublic()), f[0].newX509Data(List.of(ee.cert, subject(ee),
          f[0].newX509IssuerSerial(subject(root), ee.cert.getSerialNumber()), crl, ski)),
        f[0].newRetrievalMethod("#c", X509Data.TYPE, null)), "ki")
        .marshal(new DOMStructure(doc.getDocumentElement()), signContext(doc.getDocumentElement()));
      // The reader works on a reparsed copy, so it sees only the serialized XML; the KeyInfo is
      // the first child of the document element.
      KeyInfo ki = f[1].unmarshalKeyInfo(new DOMStructure(reparse(doc).getDocumentElement().getFirstChild()));
      // Names the direction in each assertion message, e.g. the writer's provider name, then to,
      // then the reader's.
      String by = f[0].getProvider().getName() + " to " + f[1].getProvider().getName();
      assertEquals("ki", ki.getId(), by);
      List c = ki.getContent();
      assertEquals("signer", ((KeyName) c.get(0)).getName(), by);
      for (int i = 0; i < keys.length; i++) {
        assertEquals(keys[i], ((KeyValue) c.get(i + 1)).getPublicKey(), by);
      }
      List x = ((X509Data) c.get(4)).getContent();
      assertEquals(ee.cert, x.get(0), by);
      assertEquals(subject(ee), x.get(1), by);
      assertEquals(subject(root), ((X509IssuerSerial) x.get(2)).getIssuerName(), by);
      assertEquals(ee.cert.getSerialNumber(), ((X509IssuerSerial) x.get(2)).getSerialNumber(), by);
      assertEquals(crl, x.get(3), by);
      assertArrayEquals(ski, (byte[]) x.get(4), by);
      assertEquals(X509Data.TYPE, ((RetrievalMethod) c.get(5)).getType(), by);
    }
    // The factory hands out the very dereferencer object of its provider.
    assertSame(((XSecProvider) KIF.getProvider()).getURIDereferencer(), KIF.getURIDereferencer());
    // A KeyValue for an Ed25519 key must be refused with KeyException.
    assertThrows(KeyException.class, () -> KIF.newKeyValue(KeyPairGenerator.getInstance("Ed25519").generateKeyPair().getPublic()));
    // An empty KeyInfo element without the XML Signature namespace must fail to unmarshal.
    assertThrows(MarshalException.class, () -> KIF.unmarshalKeyInfo(new DOMStructure(parse("<KeyInfo/>").getDocumentElement())));
  }

  /**
   * Signatures carrying a KeyValue, an X509Data or a RetrievalMethod (to an X509Data and to a
   * raw certificate elsewhere in the document) validate with the key KeySelectorImpl finds; a
   * RetrievalMethod that leads back to itself is refused.
   */
  @Test
  void signaturesValidateWithTheKeyFound() throws Exception {
    // b64 is ee's certificate in Base64. The document holds it twice: inside a ds:X509Data under
    // c, and as the bare text of r.
    String b64 = Base64.getEncoder().encodeToString(ee.cert.getEncoded()), ds = " xmlns:ds=\"" + DSIG + "\"";
    // Selects the RetrievalMethod inside m, whose own URI is this same pointer, so following it
    // leads back to itself.
    String loop = "#xpointer(id('m')/*)";
    // RSA-SHA224 with the first shared signer's RSA keys, so a KeyValue of rsa verifies it.
    Signer rsaSha224 = new Signer(XmldsigMore.SIGNATURE_RSA_SHA224, null, SIGNERS.get(0).sign(), rsa);
    // Each case gives the signer, the KeyInfo content and the expectation. null means a key with
    // no certificates, and a list is the certificates the X509KeySelectorResult must carry. A
    // String is a text the fail message must contain. For the X509Data the list comes back as ee
    // then root, though root is given first.
    Object[][] cases = {
      { ec, KIF.newKeyValue(ee.keys.getPublic()), null },
      { rsaSha224, KIF.newKeyValue(rsa), null },
      { ec, KIF.newX509Data(List.of(root.cert, ee.cert, subject(ee), issuerSerial(subject(root), ee.cert.getSerialNumber()))),
        List.of(ee.cert, root.cert) },
      { ec, KIF.newRetrievalMethod("#xpointer(id('c')/*)", X509Data.TYPE, null), List.of(ee.cert) },
      { ec, KIF.newRetrievalMethod("#r", X509Data.RAW_X509_CERTIFICATE_TYPE, List.of(transform(Transform.BASE64))), List.of(ee.cert) },
      { ec, KIF.newRetrievalMethod(loop, X509Data.TYPE, null), "cyclic dereferencing" } };
    for (Object[] c : cases) {
      // Built fresh for each case, so the signature made below is the only one in the document.
      Document doc = parse("<doc><c Id=\"c\"><ds:X509Data" + ds + "><ds:X509Certificate>" + b64
        + "</ds:X509Certificate></ds:X509Data></c><r Id=\"r\">" + b64 + "</r><m Id=\"m\"><ds:RetrievalMethod" + ds
        + " URI=\"" + loop + "\"/></m></doc>");
      // Marks every child's Id as an ID attribute, so id() in the XPointers and #r resolve. The
      // cast holds because the document element has only element children.
      for (Element e = (Element) doc.getDocumentElement().getFirstChild(); e != null; e = (Element) e.getNextSibling()) {
        e.setIdAttributeNS(null, "Id", true);
      }
      Signer s = (Signer) c[0];
      // Every case signs the same reference to r and only the KeyInfo varies, so any failure comes
      // from key selection.
      sign(s, new DOMSignContext(s.sign(), doc.getDocumentElement()), List.of(FAC.newReference("#r", sha256())), null,
        keyInfo((XMLStructure) c[1]));
      // No key is given; KeySelectorImpl has to find it in the KeyInfo.
      DOMValidateContext ctx = new DOMValidateContext(new KeySelectorImpl(), signatureElement(doc));
      XMLSignature sig = FAC.unmarshalXMLSignature(ctx);
      // A String expectation means validate must throw, with the KeySelectorException as cause and
      // the text in the message.
      if (c[2] instanceof String) {
        Exception e = assertThrows(XMLSignatureException.class, () -> sig.validate(ctx));
        assertInstanceOf(KeySelectorException.class, e.getCause());
        assertTrue(e.getMessage().contains((String) c[2]), e.getMessage());
        continue;
      }
      assertTrue(sig.validate(ctx), s.method() + " " + c[1]);
      KeySelectorResult r = sig.getKeySelectorResult();
      assertEquals(s.verify(), r.getKey());
      // For KeyValue cases the result is no X509KeySelectorResult, so null is compared with the
      // null expectation.
      assertEquals(c[2], r instanceof X509KeySelectorResult ? ((X509KeySelectorResult) r).getCertificates() : null);
    }
  }

  /** A KeySelectorImpl whose fallback hook gives the signer's key. */
  static final KeySelectorImpl FALLBACK = new KeySelectorImpl() {
    // Overrides the hook without KeyInfo. The test below shows it answering when the KeyInfo
    // yields no usable key, and it always gives ee's key whatever the purpose or method.
    protected KeySelectorResult select(Purpose purpose, AlgorithmMethod method, XMLCryptoContext context) {
      return new KeySelectorResultImpl(ee.keys.getPublic());
    }
  };

  /** Without a usable key there is no result and the fail reason tells why; the fallback hook fills in. */
  @Test
  void noUsableKeyAndTheFallback() throws Exception {
    // The Id marked on the document element lets #d with the enveloped transform sign all of doc
    // except the signature.
    Document doc = parse("<doc Id=\"d\"/>");
    doc.getDocumentElement().setIdAttributeNS(null, "Id", true);
    // A KeyName alone gives KeySelectorImpl nothing to build a key from.
    KeyInfo nameOnly = keyInfo(KIF.newKeyName("signer"));
    sign(ec, new DOMSignContext(ec.sign(), doc.getDocumentElement()), List.of(FAC.newReference("#d", sha256(),
      List.of(transform(Transform.ENVELOPED)), null, null)), null, nameOnly);
    DOMValidateContext ctx = new DOMValidateContext(new KeySelectorImpl(), signatureElement(doc));
    // With the plain selector no key is found, so validation throws.
    assertThrows(XMLSignatureException.class, () -> FAC.unmarshalXMLSignature(ctx).validate(ctx));
    DOMValidateContext withFallback = new DOMValidateContext(FALLBACK, signatureElement(doc));
    assertTrue(FAC.unmarshalXMLSignature(withFallback).validate(withFallback));

    AlgorithmMethod ecdsa = FAC.newSignatureMethod(SignatureMethod.ECDSA_SHA256, null);
    KeySelectorImpl plain = new KeySelectorImpl();
    // Called directly, a KeyInfo without a usable key yields null rather than an exception.
    assertNull(plain.select(nameOnly, Purpose.VERIFY, ecdsa, ctx));
    // A null purpose is the one case that throws.
    Exception e = assertThrows(KeySelectorException.class, () -> plain.select(nameOnly, null, ecdsa, ctx));
    assertTrue(e.getMessage().startsWith("Unknown Purpose"));
    // With Purpose.SIGN the selector returns null even for a certificate that fits, and records
    // why in getFailReason.
    assertNull(plain.select(keyInfo(KIF.newX509Data(List.of(ee.cert))), Purpose.SIGN, ecdsa, ctx));
    assertTrue(plain.getFailReason().contains("only supports"), plain.getFailReason());
    // a KeyValue whose key doesn't fit the method leaves the way to the fallback open
    assertEquals(ee.keys.getPublic(), FALLBACK.select(keyInfo(KIF.newKeyValue(rsa)), Purpose.VERIFY, ecdsa, ctx).getKey());
  }

  /** The KeyInfoHints hook goes first, a KeyValue before an X509Data; the X509Data's names and keys must match its certificate. */
  @Test
  void selectionOrderAndX509Matching() throws Exception {
    // Only selection is tested here, so the context needs no signature in its document.
    XMLCryptoContext ctx = validateContext(parse("<doc/>"));
    AlgorithmMethod ecdsa = FAC.newSignatureMethod(SignatureMethod.ECDSA_SHA256, null);
    PublicKey eeKey = ee.keys.getPublic(), otherKey = other.keys.getPublic();
    KeyInfo both = keyInfo(KIF.newX509Data(List.of(ee.cert)), KIF.newKeyValue(otherKey));
    // X509Data comes first and KeyValue second, yet the plain selector returns other's key from
    // the KeyValue.
    assertEquals(otherKey, new KeySelectorImpl().select(both, Purpose.VERIFY, ecdsa, ctx).getKey());
    // The hints hook sees the KeyInfo content before the built-in sources. Here it takes ee's key
    // when the first entry is the X509Data, which beats the KeyValue.
    KeySelectorImpl hintsFirst = new KeySelectorImpl() {
      protected KeySelectorResult select(KeyInfoHints hints, Purpose p, AlgorithmMethod m, XMLCryptoContext c) {
        return hints.getContent().get(0) instanceof X509Data ? new KeySelectorResultImpl(eeKey) : null;
      }
    };
    assertEquals(eeKey, hintsFirst.select(both, Purpose.VERIFY, ecdsa, ctx).getKey());

    BigInteger serial = ee.cert.getSerialNumber();
    // Each rule gives the X509Data content, the signature method, and either null, when ee's key
    // must come back, or a text the fail reason must contain.
    Object[][] rules = {
      { List.of(ee.cert, subject(ee), issuerSerial(subject(root), serial)), ecdsa, null },
      { List.of(ee.cert, "CN=Someone"), ecdsa, "X509SubjectName (CN=Someone) does not match" },
      { List.of(ee.cert, issuerSerial(subject(root), BigInteger.TEN)), ecdsa, "X509SerialNumber does not match" },
      { List.of(ee.cert, issuerSerial("CN=Other", serial)), ecdsa, "X509IssuerName does not match" },
      // certificates of no one chain: the first whose names match gives the key, unless keys differ before it
      { List.of(other.cert, ee.cert, subject(ee)), ecdsa, "Two different certificates" },
      { List.of(ee.cert), FAC.newSignatureMethod(SignatureMethod.RSA_SHA256, null), "does not match signature method" },
      { List.of("CN=Someone"), ecdsa, "No certificate included" } };
    // A new selector for each rule, so each fail reason belongs to one rule.
    for (Object[] r : rules) {
      KeySelectorImpl s = new KeySelectorImpl();
      KeySelectorResult result = s.select(keyInfo(KIF.newX509Data((List) r[0])), Purpose.VERIFY, (AlgorithmMethod) r[1], ctx);
      if (r[2] == null) {
        assertEquals(eeKey, result.getKey());
      } else {
        assertNull(result, (String) r[2]);
        assertTrue(s.getFailReason().contains((String) r[2]), s.getFailReason());
      }
    }
  }
}
