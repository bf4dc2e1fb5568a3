// Stand-in for the CMS library's SignerInfo: one BouncyCastle SignerInformation of a
// SignedDataStream, with its signature check and readers for the CAdES attributes (ESS signing
// certificate, time-stamps, certificate and revocation values, archive-time-stamp-v3 input).
package iaik.cms;

import iaik.asn1.structures.AlgorithmID;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.ocsp.OCSPResponse;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.esf.RevocationValues;
import org.bouncycastle.asn1.ess.ESSCertID;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificate;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.OCSPResponseStatus;
import org.bouncycastle.asn1.ocsp.ResponseBytes;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignerDigestMismatchException;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.tsp.TimeStampToken;

public class SignerInfo {
  static final ASN1ObjectIdentifier ARCHIVE_TIME_STAMP_V3 = new ASN1ObjectIdentifier("0.4.0.1733.2.4");
  static final ASN1ObjectIdentifier ATS_HASH_INDEX_V3 = new ASN1ObjectIdentifier("0.4.0.19122.1.5");

  private final SignedDataStream signedData_;
  private final SignerInformation info_;

  SignerInfo(SignedDataStream signedData, SignerInformation info) {
    signedData_ = signedData;
    info_ = info;
  }

  public AlgorithmID getDigestAlgorithm() {
    return new AlgorithmID(info_.getDigestAlgorithmID());
  }

  public AlgorithmID getSignatureAlgorithm() {
    return new AlgorithmID(info_.toASN1Structure().getDigestEncryptionAlgorithm());
  }

  /** the certificate of the SignedData that the signer id names, null if there is none */
  public X509Certificate getSignerCertificate() {
    for (Object c : signedData_.signedData_.getCertificates().getMatches(info_.getSID())) {
      try {
        return new X509Certificate(((X509CertificateHolder)c).getEncoded());
      } catch (Exception e) {
        // not usable
      }
    }
    return null;
  }

  /**
   * Checks the signature with the certificate's key: false if the signature value does not verify;
   * a CMSSignatureException if the content does not match the message-digest attribute.
   */
  public boolean verifySignature(java.security.cert.X509Certificate cert) throws CMSException {
    try {
      return info_.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(signedData_.provider_.getProvider())
        .build(cert.getPublicKey()));
    } catch (CMSSignerDigestMismatchException e) {
      throw new CMSSignatureException(e.getMessage(), e);
    } catch (Exception e) {
      throw new CMSException("Signature can't be checked: " + e.getMessage(), e);
    }
  }

  /** the signing-time attribute, null if there is none */
  public Date getSigningTime() {
    ASN1Encodable t = getSignedAttributeValue(CMSAttributes.signingTime);
    return t == null ? null : Time.getInstance(t).getDate();
  }

  public byte[] getSignatureValue() {
    return info_.getSignature();
  }

  /** the first value of the signed attribute, null if there is none */
  public ASN1Encodable getSignedAttributeValue(ASN1ObjectIdentifier type) {
    AttributeTable t = info_.getSignedAttributes();
    Attribute a = t == null ? null : t.get(type);
    return a == null ? null : a.getAttrValues().getObjectAt(0);
  }

  private List unsignedValues(ASN1ObjectIdentifier type) {
    List values = new ArrayList();
    AttributeTable t = info_.getUnsignedAttributes();
    ASN1EncodableVector v = t == null ? new ASN1EncodableVector() : t.getAll(type);
    for (int i = 0; i < v.size(); i++) {
      values.addAll(Arrays.asList(((Attribute)v.get(i)).getAttrValues().toArray()));
    }
    return values;
  }

  /**
   * Compares the signing-certificate-v2 attribute (or, if allowed, the v1 one) with the
   * certificate: null if there is no such attribute.
   */
  public Boolean checkSigningCertificate(java.security.cert.X509Certificate cert, boolean v1Allowed)
      throws CMSException {
    try {
      ASN1Encodable v2 = getSignedAttributeValue(PKCSObjectIdentifiers.id_aa_signingCertificateV2);
      ASN1Encodable v1 = v1Allowed ? getSignedAttributeValue(PKCSObjectIdentifiers.id_aa_signingCertificate) : null;
      AlgorithmIdentifier alg;
      byte[] hash;
      IssuerSerial issuerSerial;
      if (v2 != null) {
        ESSCertIDv2 id = SigningCertificateV2.getInstance(v2).getCerts()[0];
        alg = id.getHashAlgorithm();
        hash = id.getCertHash();
        issuerSerial = id.getIssuerSerial();
      } else if (v1 != null) {
        ESSCertID id = SigningCertificate.getInstance(v1).getCerts()[0];
        alg = new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1);
        hash = id.getCertHash();
        issuerSerial = id.getIssuerSerial();
      } else {
        return null;
      }
      byte[] certHash = MessageDigest.getInstance(alg.getAlgorithm().getId(), signedData_.provider_.getProvider())
        .digest(cert.getEncoded());
      return Boolean.valueOf(Arrays.equals(certHash, hash)
        && (issuerSerial == null || issuerSerial.getSerial().getValue().equals(cert.getSerialNumber())));
    } catch (Exception e) {
      throw new CMSException("Signing certificate attribute can't be read: " + e.getMessage(), e);
    }
  }

  /** the tokens of the signature-time-stamp attributes */
  public List getSignatureTimeStamps() throws CMSException {
    return timeStamps(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
  }

  /** the tokens of the archive-time-stamp-v3 attributes */
  public List getArchiveTimeStamps() throws CMSException {
    return timeStamps(ARCHIVE_TIME_STAMP_V3);
  }

  private List timeStamps(ASN1ObjectIdentifier type) throws CMSException {
    List tokens = new ArrayList();
    for (Object v : unsignedValues(type)) {
      try {
        tokens.add(new TimeStampToken(ContentInfo.getInstance(v)));
      } catch (Exception e) {
        throw new CMSException("Bad time-stamp token: " + e.getMessage(), e);
      }
    }
    return tokens;
  }

  /** the certificates of the certificate-values attribute */
  public X509Certificate[] getCertificateValues() throws CMSException {
    List certs = new ArrayList();
    try {
      for (Object v : unsignedValues(PKCSObjectIdentifiers.id_aa_ets_certValues)) {
        for (ASN1Encodable c : ASN1Sequence.getInstance(v).toArray()) {
          certs.add(new X509Certificate(c.toASN1Primitive().getEncoded()));
        }
      }
    } catch (Exception e) {
      throw new CMSException("Bad certificate values: " + e.getMessage(), e);
    }
    return (X509Certificate[])certs.toArray(new X509Certificate[certs.size()]);
  }

  /** the CRLs of the revocation-values attribute */
  public X509CRL[] getCRLValues() throws CMSException {
    List crls = new ArrayList();
    try {
      for (Object v : unsignedValues(PKCSObjectIdentifiers.id_aa_ets_revocationValues)) {
        for (ASN1Encodable c : RevocationValues.getInstance(v).getCrlVals()) {
          crls.add(new X509CRL(c.toASN1Primitive().getEncoded()));
        }
      }
    } catch (Exception e) {
      throw new CMSException("Bad revocation values: " + e.getMessage(), e);
    }
    return (X509CRL[])crls.toArray(new X509CRL[crls.size()]);
  }

  /** the OCSP responses of the revocation-values attribute, as successful OCSP responses */
  public OCSPResponse[] getOCSPValues() throws CMSException {
    List responses = new ArrayList();
    try {
      for (Object v : unsignedValues(PKCSObjectIdentifiers.id_aa_ets_revocationValues)) {
        for (ASN1Encodable b : RevocationValues.getInstance(v).getOcspVals()) {
          responses.add(new OCSPResponse(new org.bouncycastle.asn1.ocsp.OCSPResponse(
            new OCSPResponseStatus(OCSPResponseStatus.SUCCESSFUL), new ResponseBytes(
              OCSPObjectIdentifiers.id_pkix_ocsp_basic, new DEROctetString(b.toASN1Primitive().getEncoded())))
            .getEncoded()));
        }
      }
    } catch (Exception e) {
      throw new CMSException("Bad revocation values: " + e.getMessage(), e);
    }
    return (OCSPResponse[])responses.toArray(new OCSPResponse[responses.size()]);
  }

  /**
   * The octets whose hash an archive-time-stamp-v3 token holds (EN 319 122-1, 5.5.3): the
   * eContentType, the hash of the content, this SignerInfo's fields up to the signature and the
   * token's ats-hash-index-v3 attribute.
   */
  public byte[] getArchiveTimeStampInput(TimeStampToken token) throws CMSException {
    try {
      Attribute index = token.getUnsignedAttributes() == null ? null : token.getUnsignedAttributes().get(ATS_HASH_INDEX_V3);
      if (index == null) {
        throw new CMSException("No ats-hash-index-v3 in the archive time-stamp", null);
      }
      MessageDigest md = MessageDigest.getInstance(token.getTimeStampInfo().getMessageImprintAlgOID().getId(),
        signedData_.provider_.getProvider());
      org.bouncycastle.asn1.cms.SignerInfo s = info_.toASN1Structure();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      out.write(new ASN1ObjectIdentifier(signedData_.signedData_.getSignedContentTypeOID()).getEncoded());
      out.write(md.digest(signedData_.getContent()));
      out.write(s.getVersion().getEncoded(ASN1Encoding.DER));
      out.write(s.getSID().toASN1Primitive().getEncoded(ASN1Encoding.DER));
      out.write(s.getDigestAlgorithm().getEncoded(ASN1Encoding.DER));
      byte[] signedAttrs = info_.getEncodedSignedAttributes();
      if (signedAttrs != null) {
        signedAttrs[0] = (byte)0xA0; // [0] IMPLICIT instead of SET
        out.write(signedAttrs);
      }
      out.write(s.getDigestEncryptionAlgorithm().getEncoded(ASN1Encoding.DER));
      out.write(s.getEncryptedDigest().getEncoded(ASN1Encoding.DER));
      out.write(index.getAttrValues().getObjectAt(0).toASN1Primitive().getEncoded(ASN1Encoding.DER));
      return out.toByteArray();
    } catch (CMSException e) {
      throw e;
    } catch (Exception e) {
      throw new CMSException("Archive time-stamp input can't be built: " + e.getMessage(), e);
    }
  }
}
