/*
 * Builds enveloped ECDSA-SHA256 XAdES signatures with the provider's XMLSignatureFactory and
 * QualifyingPropertiesFactory. It extends them with unsigned properties level by level, then
 * serializes and unmarshals them to check that every property comes back as made. Signed holds the
 * document, sign context and signature together, so that add, stamp and level can append to the
 * same signature after it is signed. The signer and TSA certificates, the CRL and time-stamp
 * tokens come from CMSVerifyTest, whose setUp runs once before the tests. A second test marshals
 * TimeStampValidationData elements directly and checks how they find the time-stamp they belong
 * to.
 */
package iaik.xml.crypto.xades.impl.dom.properties;

import static iaik.server.modules.cmsverify.CMSVerifyTest.*;
import static org.junit.jupiter.api.Assertions.*;

import iaik.pki.TestCerts;
import iaik.server.modules.cmsverify.CMSVerifyTest;
import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.XmlTestUtil;
import iaik.xml.crypto.dom.DOMCryptoContext;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.KeySelectorImpl;
import iaik.xml.crypto.xades.QualifyingProperties;
import iaik.xml.crypto.xades.RevocationValues;
import iaik.xml.crypto.xades.SignatureTimeStamp;
import iaik.xml.crypto.xades.TimeStampValidationData;
import iaik.xml.crypto.xades.XAdESSignature;
import iaik.xml.crypto.xades.XAdESTimeStamp;
import iaik.xml.crypto.xades.impl.dom.QualifyingPropertiesFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.List;

import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * XAdES signatures made through the provider's factories, and the TimeStampValidationData element.
 */
public class XAdESPropertiesTest {

  /**
   * Shared by Signed and both tests; the sign and unmarshal paths both go through these provider
   * instances.
   */
  public static final XMLSignatureFactory FAC = XMLSignatureFactory.getInstance("DOM", XSecProvider.getInstance());
  public static final QualifyingPropertiesFactory QPF = QualifyingPropertiesFactory.getInstance("DOM",
    XSecProvider.getInstance());

  /** An enveloped signature of a document made here, to which unsigned properties are added. */
  public static class Signed {
    public final Document doc;
    /**
     * Kept after signing so that later unsigned properties are marshalled into the same document
     * with the same context.
     */
    public final DOMSignContext ctx;
    public final XAdESSignature sig;

    /**
     * Signed by who with its certificate in the KeyInfo; with XAdES properties whose
     * SigningCertificateV2 names referenced (none if null) unless plain.
     */
    public Signed(TestCerts who, TestCerts referenced, boolean plain) throws Exception {
      doc = XmlTestUtil.parse("<doc><data>signed content</data></doc>");
      // The first reference covers the whole document. The enveloped transform leaves the
      // Signature element, which is appended under doc, out of the digest.
      List refs = List.of(FAC.newReference("", sha256(), List.of(FAC.newTransform(Transform.ENVELOPED,
        (TransformParameterSpec) null), FAC.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)),
        null, null));
      List objects = null;
      if (!plain) {
        // The second reference has the signed-properties type and points at Id "sp". The next call
        // gives the SignedProperties that Id and targets "#sig", the Signature Id given below.
        refs = List.of(refs.get(0), FAC.newReference("#sp", sha256(), null, QualifyingProperties.SIGNED_PROPERTIES_TYPE, null));
        objects = List.of(FAC.newXMLObject(List.of(QPF.newQualifyingProperties("#sig", "sp", new Date(),
          referenced == null ? null : QPF.newSigningCertificateV2(List.of(referenced.cert), sha256()), null)), null, null, null));
      }
      KeyInfoFactory kif = KeyInfoFactory.getInstance("DOM", XSecProvider.getInstance());
      // The new signature is cast to XAdESSignature even when plain and without objects. Only
      // after unmarshalling does a plain one come back as another type.
      sig = (XAdESSignature) FAC.newXMLSignature(FAC.newSignedInfo(c14n(), FAC.newSignatureMethod(SignatureMethod.ECDSA_SHA256,
        null), refs), kif.newKeyInfo(List.of(kif.newX509Data(List.of(who.cert)))), objects, "sig", null);
      ctx = new DOMSignContext(who.keys.getPrivate(), doc.getDocumentElement());
      // Signature elements are written with the ds prefix.
      ctx.setDefaultNamespacePrefix("ds");
      sig.sign(ctx);
    }

    static DigestMethod sha256() throws Exception {
      return FAC.newDigestMethod(DigestMethod.SHA256, null);
    }

    static CanonicalizationMethod c14n() throws Exception {
      return FAC.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null);
    }

    /**
     * Each call appends one property, so call order fixes the list positions the round-trip test
     * checks.
     */
    public void add(XMLStructure property) throws Exception {
      sig.getQualifyingProperties().addUnsignedSignatureProperty(property, ctx);
    }

    /** adds the time-stamp, stamped at the time over its data or, if given, other data */
    public XAdESTimeStamp stamp(XAdESTimeStamp ts, byte[] over, Date time) throws Exception {
      // Without over, the covered data is computed now from the signature as it stands, after the
      // properties added so far. The token is set on ts before ts is added.
      ts.setEncapsulatedTimeStamp(CMSVerifyTest.stamp(over != null ? over : ts.getTimeStampedData(sig, ctx), time)
        .getEncoded());
      add(ts);
      return ts;
    }

    /**
     * Adds the properties of LEVELS[level]: a SignatureTimeStamp from B-T; from B-LT the signer's
     * certificate and the root's CRL as CertificateValues and RevocationValues, and the TSA's
     * certificate and that CRL as TimeStampValidationData of the time-stamp; an ArchiveTimeStamp
     * at B-LTA.
     */
    public Signed level(int level) throws Exception {
      // level(3) yields five unsigned properties in this order: SignatureTimeStamp,
      // CertificateValues, RevocationValues, TimeStampValidationData and ArchiveTimeStamp.
      if (level >= 1) {
        stamp(QPF.newSignatureTimeStamp(c14n(), "ts"), null, new Date());
      }
      if (level >= 2) {
        add(QPF.newCertificateValues(List.of(signer.cert), null));
        add(QPF.newRevocationValues(List.of(crl), null, null));
        // "#ts" names the SignatureTimeStamp given Id "ts" at level 1, which ties this validation
        // data to that stamp.
        add(QPF.newTimeStampValidationData(QPF.newCertificateValues(List.of(tsa.cert), null),
          QPF.newRevocationValues(List.of(crl), null, null), "#ts", null));
      }
      if (level >= 3) {
        stamp(QPF.newArchiveTimeStamp(c14n(), "ats"), null, new Date());
      }
      return this;
    }

    public byte[] xml() throws Exception {
      return XAdESPropertiesTest.xml(doc);
    }
  }

  /**
   * Serialized bytes let the tests reparse into a fresh DOM instead of reusing the live one.
   */
  static byte[] xml(Document doc) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    DOMUtils.serialize(doc, out);
    return out.toByteArray();
  }

  @BeforeAll
  static void certs() throws Exception {
    // signer, tsa, crl and the stamp helpers used here come from CMSVerifyTest.
    CMSVerifyTest.setUp();
  }

  @Test
  void createSerializeAndUnmarshal() throws Exception {
    // The signer's own certificate goes into SigningCertificateV2, and all three levels are added.
    Signed s = new Signed(signer, signer, false).level(3);
    Document doc = DOMUtils.parse(new ByteArrayInputStream(s.xml()));
    // Validation starts at the first ds:Signature of the reparsed document.
    DOMValidateContext ctx = new DOMValidateContext(new KeySelectorImpl(),
      doc.getElementsByTagNameNS(XmlTestUtil.DSIG, "Signature").item(0));
    XAdESSignature sig = (XAdESSignature) FAC.unmarshalXMLSignature(ctx);
    assertTrue(sig.validate(ctx));
    QualifyingProperties qp = sig.getQualifyingProperties(), made = s.sig.getQualifyingProperties();
    assertEquals("#sig", qp.getTarget());
    assertEquals("sp", qp.getSignedPropertiesId());
    // Compared in whole seconds, so milliseconds dropped in the XML do not matter.
    assertEquals(made.getSigningTime().getTime() / 1000, qp.getSigningTime().getTime() / 1000);
    assertTrue(qp.getSigningCertificate().references(signer.cert));
    assertFalse(qp.getSigningCertificate().references(tsa.cert));
    List props = qp.getUnsignedSignatureProperties();
    // Five, as traced in level(3).
    assertEquals(5, props.size());
    for (int i = 0; i < props.size(); i++) {
      assertEquals(made.getUnsignedSignatureProperties().get(i).getClass(), props.get(i).getClass());
    }
    // the time-stamps and the data they cover are as made
    for (int i : new int[] { 0, 4 }) {
      XAdESTimeStamp m = (XAdESTimeStamp) made.getUnsignedSignatureProperties().get(i), u = (XAdESTimeStamp) props.get(i);
      assertArrayEquals(m.getEncapsulatedTimeStamp(), u.getEncapsulatedTimeStamp());
      // The data each time-stamp covers is recomputed from the unmarshalled signature and must
      // equal the data computed at signing.
      assertArrayEquals(m.getTimeStampedData(s.sig, s.ctx), u.getTimeStampedData(sig, ctx));
    }
    assertEquals(List.of(crl), ((RevocationValues) props.get(2)).getCRLs());
    assertEquals(List.of(tsa.cert), ((TimeStampValidationData) props.get(3)).getCertificateValues().getCertificates());
    // The signature time-stamp's validation data is found through the "#ts" URI. The archive
    // time-stamp, Id "ats", has none, which gives an empty list rather than null.
    assertEquals(List.of(props.get(3)), qp.getTimeStampValidationData((SignatureTimeStamp) props.get(0), ctx));
    assertEquals(List.of(), qp.getTimeStampValidationData((XAdESTimeStamp) props.get(4), ctx));

    // a signature without QualifyingProperties is a plain one
    doc = DOMUtils.parse(new ByteArrayInputStream(new Signed(signer, null, true).xml()));
    // Built with plain set, so there is no XMLObject and only the content reference.
    assertFalse(FAC.unmarshalXMLSignature(new DOMValidateContext(new KeySelectorImpl(),
      doc.getElementsByTagNameNS(XmlTestUtil.DSIG, "Signature").item(0))) instanceof XAdESSignature);
  }

  @Test
  void timeStampValidationData() throws Exception {
    Document doc = DOMUtils.newDocument(Boolean.TRUE, null, null);
    Element root = (Element) doc.appendChild(doc.createElement("root"));
    DOMCryptoContext ctx = new DOMCryptoContext();
    // the validation data before the time-stamp its URI references, and validation data without URI
    TimeStampValidationDataImpl tvd = new TimeStampValidationDataImpl(List.of(tsa.cert), List.of(crl), null, null,
      "#ts1", "tvd");
    // Marshalled before ts1 exists, so its "#ts1" URI points forward in the document.
    tvd.marshal(ctx, root, null);
    // Certificates only, with no CRLs, URI or Id.
    new TimeStampValidationDataImpl(List.of(tsa.cert), null, null, null, null, null).marshal(ctx, root, null);
    XAdESTimeStamp ts = QPF.newSignatureTimeStamp(null, "ts1");
    // The stamped bytes play no part in how the validation data resolves the time-stamp.
    ts.setEncapsulatedTimeStamp(stamp("data".getBytes()).getEncoded());
    ((DOMStructure) ts).marshal(ctx, root, null);
    // The URI resolves to the very time-stamp object marshalled above, not a copy.
    assertSame(ts, tvd.resolveTimeStamp(ctx));

    // A new context, so everything below comes from parsing alone.
    root = DOMUtils.parse(new ByteArrayInputStream(xml(doc))).getDocumentElement();
    ctx = new DOMCryptoContext();
    // Relies on the three elements being root's only children, in the order marshalled.
    Node first = root.getFirstChild();
    TimeStampValidationDataImpl u = (TimeStampValidationDataImpl) DOMStructure.getInstance(first, ctx);
    TimeStampValidationDataImpl none = (TimeStampValidationDataImpl) DOMStructure.getInstance(first.getNextSibling(), ctx);
    DOMStructure uts = DOMStructure.getInstance(first.getNextSibling().getNextSibling(), ctx);
    assertEquals("#ts1", u.getURI());
    assertEquals("tvd", u.getId());
    assertEquals(List.of(tsa.cert), u.getCertificateValues().getCertificates());
    assertEquals(List.of(crl), u.getRevocationValues().getCRLs());
    assertNull(none.getURI());
    // Without CRLs the revocation values still exist and give an empty list.
    assertEquals(List.of(), none.getRevocationValues().getCRLs());
    // The same object that getInstance made for the third element.
    assertSame(uts, u.resolveTimeStamp(ctx));
    // without URI, the time-stamp it sits in
    assertNull(none.resolveTimeStamp(ctx));
    // Given the time-stamp itself instead of a crypto context, it returns that time-stamp.
    assertSame(uts, none.resolveTimeStamp(uts));
  }
}
