/*
 * Tests signing and validation through the provider's XMLSignatureFactory, and holds the shared
 * signers and helpers that KeyInfoTest imports. A static block makes four signers: RSA-SHA256,
 * ECDSA-SHA256, HMAC-SHA256, and HMAC-SHA256 truncated to 128 bits. The sign helpers wrap
 * references in a SignedInfo with exclusive C14N and write the signature with Id sig and prefix
 * ds. unmarshal and validThenTampered read a signature back with a fresh validate context and
 * check which reference a change breaks. The tests cover signature forms, Ids, hooks, node-set
 * conversion, manifests, factory errors, interplay with the JDK and re-signing in place.
 */
package iaik.xml.crypto.dsig;

import static iaik.xml.crypto.XmlTestUtil.*;
import static org.junit.jupiter.api.Assertions.*;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.utils.DOMUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.spec.SecretKeySpec;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Manifest;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignatureProperties;
import javax.xml.crypto.dsig.SignatureProperty;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.ExcC14NParameterSpec;
import javax.xml.crypto.dsig.spec.HMACParameterSpec;
import javax.xml.crypto.dsig.spec.SignatureMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.crypto.dsig.spec.XPathFilter2ParameterSpec;
import javax.xml.crypto.dsig.spec.XPathFilterParameterSpec;
import javax.xml.crypto.dsig.spec.XPathType;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** XML signatures through the provider's XMLSignatureFactory. */
class XMLSignatureFactoryTest {

  /**
   * One factory on one provider instance, shared by all tests here and by KeyInfoTest.
   */
  static final XMLSignatureFactory FAC = XMLSignatureFactory.getInstance("DOM", new XSecProvider());

  /** Signature method, its parameters, the signing and the verifying key. */
  record Signer(String method, SignatureMethodParameterSpec spec, Key sign, Key verify) {
  }

  /**
   * Filled once by the static block; tests pick entries by index: 0 RSA, 1 EC, 2 HMAC, 3 truncated
   * HMAC.
   */
  static final List<Signer> SIGNERS = new ArrayList<>();

  static {
    try {
      // 2048-bit RSA and 256-bit EC key pairs, new on each load of the class.
      KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
      g.initialize(2048);
      KeyPair rsa = g.generateKeyPair();
      g = KeyPairGenerator.getInstance("EC");
      g.initialize(256);
      KeyPair ec = g.generateKeyPair();
      // A secret key both signs and verifies, so it fills both fields of its signers.
      Key hmac = new SecretKeySpec("0123456789abcdef0123456789abcdef".getBytes(), "HmacSHA256");
      SIGNERS.add(new Signer(SignatureMethod.RSA_SHA256, null, rsa.getPrivate(), rsa.getPublic()));
      SIGNERS.add(new Signer(SignatureMethod.ECDSA_SHA256, null, ec.getPrivate(), ec.getPublic()));
      SIGNERS.add(new Signer(SignatureMethod.HMAC_SHA256, null, hmac, hmac));
      // HMACParameterSpec(128) truncates the output to 128 bits; interoperatesWithTheJdk leaves
      // this signer out.
      SIGNERS.add(new Signer(SignatureMethod.HMAC_SHA256, new HMACParameterSpec(128), hmac, hmac));
    } catch (Exception e) {
      // Any failure makes the class unusable, so it surfaces as an initializer error.
      throw new ExceptionInInitializerError(e);
    }
  }

  static DigestMethod sha256() throws Exception {
    // A new DigestMethod each call, so each reference can get its own instance.
    return FAC.newDigestMethod(DigestMethod.SHA256, null);
  }

  static Transform transform(String alg) throws Exception {
    return FAC.newTransform(alg, (TransformParameterSpec) null);
  }

  /** Signs the references (and objects) with the signer under the parent node. */
  static XMLSignature sign(Signer s, Node parent, List refs, List objects) throws Exception {
    // The signing key of the signer; the signature is appended under parent.
    return sign(s, new DOMSignContext(s.sign(), parent), refs, objects);
  }

  static XMLSignature sign(Signer s, DOMSignContext ctx, List refs, List objects) throws Exception {
    return sign(s, ctx, refs, objects, null);
  }

  static XMLSignature sign(Signer s, DOMSignContext ctx, List refs, List objects, KeyInfo ki) throws Exception {
    // The Id sig is what unmarshalSerialized and idLookup look for later; ki may be null, giving a
    // signature without KeyInfo.
    XMLSignature sig = FAC.newXMLSignature(FAC.newSignedInfo(
      FAC.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
      FAC.newSignatureMethod(s.method(), s.spec()), refs), ki, objects, "sig", null);
    // Every element written gets the ds prefix.
    ctx.setDefaultNamespacePrefix("ds");
    sig.sign(ctx);
    return sig;
  }

  static Document reparse(Document doc) throws Exception {
    // Round trip through bytes, giving a new Document built only from the serialized XML.
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    DOMUtils.serialize(doc, out);
    return DOMUtils.parse(new ByteArrayInputStream(out.toByteArray()));
  }

  static Element signatureElement(Document doc) {
    // The first ds:Signature in document order; each test document holds just one.
    return (Element) doc.getElementsByTagNameNS(DSIG, "Signature").item(0);
  }

  /** A freshly unmarshalled signature of the document, with its validate context. */
  static XMLSignature unmarshal(Signer s, Document doc, DOMValidateContext[] ctx) throws Exception {
    // The verifying key is fixed in the context, which goes back to the caller through the
    // one-element array.
    ctx[0] = new DOMValidateContext(s.verify(), signatureElement(doc));
    return FAC.unmarshalXMLSignature(ctx[0]);
  }

  /** Valid as signed; one changed character fails the reference that covers it (-1: SignedInfo), and only that. */
  static void validThenTampered(Signer s, Document doc, Runnable tamper, int failingRef) throws Exception {
    // failingRef is the index of the reference whose digest must fail. With -1, SignedInfo itself
    // changed, so the signature value fails while every reference still holds.
    DOMValidateContext[] ctx = new DOMValidateContext[1];
    assertTrue(unmarshal(s, doc, ctx).validate(ctx[0]), s.method());
    tamper.run();
    // Unmarshalled again, so the second validation runs on a new signature object.
    XMLSignature sig = unmarshal(s, doc, ctx);
    assertFalse(sig.validate(ctx[0]), s.method());
    // A change under a reference leaves SignedInfo intact, so the signature value still verifies
    // in that case.
    assertEquals(failingRef >= 0, sig.getSignatureValue().validate(ctx[0]));
    List<Reference> refs = sig.getSignedInfo().getReferences();
    for (int i = 0; i < refs.size(); i++) {
      assertEquals(i != failingRef, refs.get(i).validate(ctx[0]));
    }
  }

  @Test
  void envelopedEnvelopingDetached(@TempDir Path dir) throws Exception {
    // One file for all signers, written anew at the start of each detached round.
    Path file = dir.resolve("data.txt");
    for (Signer s : SIGNERS) {
      // enveloped
      Document doc = parse("<doc xmlns=\"urn:d\"><a>text</a><!--c--></doc>");
      // URI "" covers the whole document; enveloped removes the signature and exclusive C14N gives
      // the octets.
      sign(s, doc.getDocumentElement(), List.of(FAC.newReference("", sha256(),
        List.of(transform(Transform.ENVELOPED), transform(CanonicalizationMethod.EXCLUSIVE)), null, null)), null);
      // Editing a's text fails reference 0; the next line restores it before SignedInfo is changed
      // instead.
      validThenTampered(s, doc, () -> doc.getDocumentElement().getFirstChild().setTextContent("texT"), 0);
      doc.getDocumentElement().getFirstChild().setTextContent("text");
      // A text node appended to SignedInfo changes its canonical form, so only the signature value
      // fails.
      validThenTampered(s, doc, () -> doc.getElementsByTagNameNS(DSIG, "SignedInfo").item(0).appendChild(doc.createTextNode(" ")), -1);

      // enveloping: the data in a ds:Object, the signature is the document element
      Document env = DOMUtils.newDocument(Boolean.TRUE, null, null);
      // The XMLObject gets Id obj, which the reference #obj points at.
      Element data = parse("<data>payload</data>").getDocumentElement();
      sign(s, env, List.of(FAC.newReference("#obj", sha256())),
        List.of(FAC.newXMLObject(List.of(new DOMStructure(data)), "obj", null, null)));
      // Editing data inside the signature document fails reference 0.
      validThenTampered(s, env, () -> env.getElementsByTagName("data").item(0).setTextContent("Payload"), 0);

      // detached: a same-document element and an external file
      Files.writeString(file, "external data");
      // d1's Id must be marked as an ID attribute for #d1 to resolve.
      Document det = parse("<doc><data Id=\"d1\">detached</data></doc>");
      Element d1 = (Element) det.getDocumentElement().getFirstChild();
      d1.setIdAttributeNS(null, "Id", true);
      // The file URI is dereferenced when signing and again on each validation, so rewriting the
      // file fails reference 1 only.
      sign(s, det.getDocumentElement(), List.of(FAC.newReference("#d1", sha256()),
        FAC.newReference(file.toUri().toString(), sha256())), null);
      validThenTampered(s, det, () -> d1.setTextContent("Detached"), 0);
      // Restored so that only the file change counts in the next check.
      d1.setTextContent("detached");
      validThenTampered(s, det, () -> {
        try {
          Files.writeString(file, "external datA");
        } catch (java.io.IOException e) {
          // Runnable cannot throw checked exceptions, so the IOException is wrapped.
          throw new RuntimeException(e);
        }
      }, 1);
    }
  }

  /** Unmarshalled from a serialized signature, through a validate context and through a DOMStructure. */
  @Test
  void unmarshalSerialized() throws Exception {
    Signer s = SIGNERS.get(0);
    // The signature becomes the document element of this empty document.
    Document env = DOMUtils.newDocument(Boolean.TRUE, null, null);
    Element prop = parse("<time>now</time>").getDocumentElement();
    // The second reference points at the SignatureProperties by Id props and states their Type.
    sign(s, env, List.of(FAC.newReference("#obj", sha256()), FAC.newReference("#props", sha256(), null, SignatureProperties.TYPE, null)),
      List.of(FAC.newXMLObject(List.of(new DOMStructure(parse("<data>payload</data>").getDocumentElement())), "obj", "text/xml", null),
        FAC.newXMLObject(List.of(FAC.newSignatureProperties(List.of(FAC.newSignatureProperty(List.of(new DOMStructure(prop)), "#sig", "p1")), "props")), null, null, null)));
    // Validated from reparsed XML rather than from the DOM that signing built.
    DOMValidateContext ctx = new DOMValidateContext(s.verify(), signatureElement(reparse(env)));
    XMLSignature sig = FAC.unmarshalXMLSignature(ctx);
    assertTrue(sig.validate(ctx));
    assertEquals("sig", sig.getId());
    XMLObject obj = (XMLObject) sig.getObjects().get(0);
    assertEquals("text/xml", obj.getMimeType());
    SignatureProperties props = (SignatureProperties) ((XMLObject) sig.getObjects().get(1)).getContent().get(0);
    assertEquals("#sig", ((SignatureProperty) props.getProperties().get(0)).getTarget());
    // the Ids kept in the factory's own context are still found by a later validate context
    Element sigElem = signatureElement(reparse(env));
    assertTrue(FAC.unmarshalXMLSignature(new DOMStructure(sigElem)).validate(new DOMValidateContext(s.verify(), sigElem)));
  }

  /** Ids: registered on unmarshalling, found through the own context, and unique. */
  @Test
  void idLookup() throws Exception {
    Signer s = SIGNERS.get(0);
    Document env = DOMUtils.newDocument(Boolean.TRUE, null, null);
    sign(s, env, List.of(FAC.newReference("#obj", sha256())), List.of(FAC.newXMLObject(List.of(new DOMStructure(parse("<d/>").getDocumentElement())), "obj", null, null)));
    // A new provider context; reading the signature element through it registers the Ids met
    // there.
    iaik.xml.crypto.dom.DOMCryptoContext own = new iaik.xml.crypto.dom.DOMCryptoContext();
    iaik.xml.crypto.dom.DOMStructure.getInstance(reparse(env).getDocumentElement(), own);
    assertEquals("Object", own.getElementById("obj").getLocalName());
    assertEquals("Signature", own.getElementById("sig").getLocalName());
    // Giving SignedInfo the Id obj clashes with the Object's Id, so unmarshalling must throw
    // DuplicateIdException.
    Document dup = reparse(env);
    ((Element) dup.getElementsByTagNameNS(DSIG, "SignedInfo").item(0)).setAttributeNS(null, "Id", "obj");
    assertThrows(iaik.xml.crypto.dom.DuplicateIdException.class, () -> FAC.unmarshalXMLSignature(new DOMStructure(dup.getDocumentElement())));
  }

  /** The processing hooks run around signing and validation, and may stop them. */
  @Test
  void hooks() throws Exception {
    // The hooks are static on XSecProvider and record calls in order; finally clears all four so
    // other tests run without them.
    List<String> calls = new ArrayList<>();
    // Before signing the SignatureValue has no value yet, so this records preSign null.
    XSecProvider.setPreSignHook((sig, ctx) -> calls.add("preSign " + sig.getSignatureValue().getValue()));
    XSecProvider.setPostSignHook((sig, ctx) -> calls.add("postSign " + (sig.getSignatureValue().getValue() != null)));
    XSecProvider.setPreVerifyHook((sig, ctx) -> calls.add("preVerify " + (ctx instanceof DOMValidateContext)));
    XSecProvider.setPostVerifyHook((sig, ctx) -> calls.add("postVerify"));
    try {
      Signer s = SIGNERS.get(2);
      Document doc = parse("<doc><a/></doc>");
      XMLSignature sig = sign(s, doc.getDocumentElement(), List.of(FAC.newReference("", sha256(), List.of(transform(Transform.ENVELOPED)), null, null)), null);
      DOMValidateContext[] ctx = new DOMValidateContext[1];
      assertTrue(unmarshal(s, doc, ctx).validate(ctx[0]));
      assertEquals(List.of("preSign null", "postSign true", "preVerify true", "postVerify"), calls);
      // A pre-verify hook that throws stops validation with its exception.
      XSecProvider.setPreVerifyHook((sg, c) -> {
        throw new XMLSignatureException("refused");
      });
      assertThrows(XMLSignatureException.class, () -> unmarshal(s, doc, ctx).validate(ctx[0]));
    } finally {
      XSecProvider.setPreSignHook(null);
      XSecProvider.setPostSignHook(null);
      XSecProvider.setPreVerifyHook(null);
      XSecProvider.setPostVerifyHook(null);
    }
  }

  /** The context property writes the node-set to octets step into the Reference; the document keeps no distributed declarations. */
  @Test
  void nodeSetConversionProperty() throws Exception {
    Signer s = SIGNERS.get(1);
    Document doc = parse("<r xmlns=\"urn:r\" xmlns:p=\"urn:p\"><a><b>x</b></a></r>");
    DOMSignContext ctx = new DOMSignContext(s.sign(), doc.getDocumentElement());
    // The enveloped transform alone leaves a node-set; this property names exclusive C14N as the
    // step that turns it into octets.
    ctx.setProperty("iaik.xml.crypto#NodeSetData2OctetStreamData", CanonicalizationMethod.EXCLUSIVE);
    XMLSignature sig = sign(s, ctx, List.of(FAC.newReference("", sha256(), List.of(transform(Transform.ENVELOPED)), null, null)), null);
    List<Transform> transforms = ((Reference) sig.getSignedInfo().getReferences().get(0)).getTransforms();
    // The conversion shows up as a second Transform, both in the Reference object and in the XML
    // written.
    assertEquals(CanonicalizationMethod.EXCLUSIVE, transforms.get(1).getAlgorithm());
    Element written = (Element) doc.getElementsByTagNameNS(DSIG, "Transform").item(1);
    assertEquals(CanonicalizationMethod.EXCLUSIVE, written.getAttribute("Algorithm"));
    assertFalse(((Element) doc.getElementsByTagName("b").item(0)).hasAttribute("xmlns:p"));
    DOMValidateContext[] vc = new DOMValidateContext[1];
    // The reparsed copy validates from what was written into it.
    assertTrue(unmarshal(s, reparse(doc), vc).validate(vc[0]));
  }

  /** Manifests, given digests and results, and the rest of the factory surface. */
  @Test
  void manifestAndFactorySurface() throws Exception {
    Signer s = SIGNERS.get(0);
    // d1's text is the input for the Base64 transform of the second reference.
    Document doc = parse("<doc><data Id=\"d1\">b25l</data><data Id=\"d2\">two</data></doc>");
    Element d2 = (Element) doc.getDocumentElement().getLastChild();
    ((Element) doc.getDocumentElement().getFirstChild()).setIdAttributeNS(null, "Id", true);
    d2.setIdAttributeNS(null, "Id", true);
    // A digest value given up front for the manifest reference; the test checks that signing
    // replaced it.
    byte[] given = new byte[32];
    // Reference 0 points at manifest m with Type Manifest. Reference 1 states Base64 as already
    // applied, with the octets one as its result, an empty transform list and Id r2.
    sign(s, doc.getDocumentElement(), List.of(FAC.newReference("#m", sha256(), null, Manifest.TYPE, null),
      FAC.newReference("#d1", sha256(), List.of(transform(Transform.BASE64)), octets("one"), List.of(), null, "r2")),
      List.of(FAC.newXMLObject(List.of(FAC.newManifest(List.of(FAC.newReference("#d2", sha256(), null, null, null, given)), "m")), null, null, null)));
    DOMValidateContext[] ctx = new DOMValidateContext[1];
    XMLSignature sig = unmarshal(s, doc, ctx);
    // Core validation covers SignedInfo's references; the reference inside the manifest is checked
    // on its own below.
    assertTrue(sig.validate(ctx[0]));
    Reference inManifest = (Reference) ((Manifest) ((XMLObject) sig.getObjects().get(0)).getContent().get(0)).getReferences().get(0);
    assertTrue(inManifest.validate(ctx[0]));
    // the given digest value was replaced by the computed one; the result of applied transforms was digested
    assertFalse(java.util.Arrays.equals(given, inManifest.getDigestValue()));
    assertArrayEquals(java.security.MessageDigest.getInstance("SHA-256").digest("one".getBytes()),
      ((Reference) sig.getSignedInfo().getReferences().get(1)).getDigestValue());
    // Changing d2 breaks only the manifest's reference. The manifest element that reference 0
    // digests is unchanged, so the signature still validates.
    d2.setTextContent("Two");
    sig = unmarshal(s, doc, ctx);
    assertTrue(sig.validate(ctx[0]));
    inManifest = (Reference) ((Manifest) ((XMLObject) sig.getObjects().get(0)).getContent().get(0)).getReferences().get(0);
    assertFalse(inManifest.validate(ctx[0]));

    // An unknown feature reports false, and null is refused with NullPointerException.
    assertFalse(FAC.isFeatureSupported("urn:feature"));
    assertThrows(NullPointerException.class, () -> FAC.isFeatureSupported(null));
    assertSame(((XSecProvider) FAC.getProvider()).getURIDereferencer(), FAC.getURIDereferencer());
    assertThrows(java.security.NoSuchAlgorithmException.class, () -> FAC.newDigestMethod("urn:none", null));
    // HMAC parameters on an RSA method are refused.
    assertThrows(java.security.InvalidAlgorithmParameterException.class, () -> FAC.newSignatureMethod(SignatureMethod.RSA_SHA256, new HMACParameterSpec(128)));
    // the Signature service of the URI is looked up through the provider's delegation
    XSecProvider.setDelegationProvider("Signature." + SignatureMethod.RSA_SHA256, "SUN");
    try {
      // With the delegation set to the provider named SUN, creating the method must throw
      // NoSuchAlgorithmException; finally removes the delegation again.
      assertThrows(java.security.NoSuchAlgorithmException.class, () -> FAC.newSignatureMethod(SignatureMethod.RSA_SHA256, null));
    } finally {
      XSecProvider.setDelegationProvider("Signature." + SignatureMethod.RSA_SHA256, (String) null);
    }
    // The factory keeps the prefix list of the given exclusive C14N spec.
    assertEquals(List.of("p"), ((ExcC14NParameterSpec) FAC.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE,
      new ExcC14NParameterSpec(List.of("p"))).getParameterSpec()).getPrefixList());
  }

  /** Signatures made here validate with the JDK's XML Signature and the other way round, over each transform chain. */
  @Test
  void interoperatesWithTheJdk() throws Exception {
    // The JDK's own XML Signature provider.
    XMLSignatureFactory jdk = XMLSignatureFactory.getInstance("DOM", Security.getProvider("XMLDSig"));
    // the JDK refuses a truncated HMAC, so the last signer is left out
    for (Signer s : SIGNERS.subList(0, 3)) {
      // Signed by one factory and validated by the other, in both directions.
      for (XMLSignatureFactory[] f : new XMLSignatureFactory[][] { { FAC, jdk }, { jdk, FAC } }) {
        // A prefixed element, a comment, and an element with an Id whose content uses p, so each
        // chain has namespaces and comments to handle.
        Document doc = parse("<doc xmlns=\"urn:d\" xmlns:p=\"urn:p\"><p:b>x</p:b><!--c--><data Id=\"d1\"><p:c/></data></doc>");
        ((Element) doc.getDocumentElement().getLastChild()).setIdAttributeNS(null, "Id", true);
        Map ns = Map.of("ds", DSIG, "p", "urn:p");
        // a structure has one parent, so each reference gets its own DigestMethod
        DigestMethod[] dm = new DigestMethod[4];
        for (int i = 0; i < dm.length; i++) dm[i] = f[0].newDigestMethod(DigestMethod.SHA256, null);
        // Four references: enveloped then inclusive C14N with comments, an XPath that leaves out
        // the signature, an XPath Filter 2.0 that subtracts it, and d1 under exclusive C14N
        // keeping p.
        List refs = List.of(
          f[0].newReference("", dm[0], List.of(f[0].newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
            f[0].newTransform(CanonicalizationMethod.INCLUSIVE_WITH_COMMENTS, (TransformParameterSpec) null)), null, null),
          f[0].newReference("", dm[1], List.of(f[0].newTransform(Transform.XPATH, new XPathFilterParameterSpec("not(ancestor-or-self::ds:Signature)", ns))), null, null),
          f[0].newReference("", dm[2], List.of(f[0].newTransform(Transform.XPATH2, new XPathFilter2ParameterSpec(List.of(
            new XPathType("//ds:Signature", XPathType.Filter.SUBTRACT, ns))))), null, null),
          f[0].newReference("#d1", dm[3], List.of(f[0].newTransform(CanonicalizationMethod.EXCLUSIVE, new ExcC14NParameterSpec(List.of("p")))), null, null));
        // Inclusive C14N 1.1 for SignedInfo, unlike the exclusive form the sign helpers use; no
        // KeyInfo.
        XMLSignature sig = f[0].newXMLSignature(f[0].newSignedInfo(f[0].newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE_11,
          (C14NMethodParameterSpec) null), f[0].newSignatureMethod(s.method(), s.spec()), refs), null);
        sig.sign(new DOMSignContext(s.sign(), doc.getDocumentElement()));
        DOMValidateContext ctx = new DOMValidateContext(s.verify(), signatureElement(doc));
        // The message names the method and the provider that signed.
        assertTrue(f[1].unmarshalXMLSignature(ctx).validate(ctx), s.method() + " signed by " + f[0].getProvider().getName());
      }
    }
  }

  /** An unmarshalled signature that is the document element is signed again in place (DOMStructure re-marshal under a Document). */
  @Test
  void resignUnderDocument() throws Exception {
    Signer s = SIGNERS.get(0);
    // The first signature becomes the document element of an empty document.
    Document env = DOMUtils.newDocument(Boolean.TRUE, null, null);
    sign(s, env, List.of(FAC.newReference("#obj", sha256())),
      List.of(FAC.newXMLObject(List.of(new DOMStructure(parse("<data>one</data>").getDocumentElement())), "obj", null, null)));
    Document doc = reparse(env);
    // Changing the object's content breaks reference 0, so the signature read back fails.
    doc.getElementsByTagName("data").item(0).setTextContent("two");
    DOMValidateContext[] ctx = new DOMValidateContext[1];
    XMLSignature sig = unmarshal(s, doc, ctx);
    assertFalse(sig.validate(ctx[0]));
    // Signing again with the Document as parent re-marshals the read-back signature in place. A
    // child count of one shows no second signature was appended.
    sig.sign(new DOMSignContext(s.sign(), doc));
    assertEquals(1, doc.getChildNodes().getLength());
    assertTrue(unmarshal(s, doc, ctx).validate(ctx[0]));
  }
}
