/*
 * Builds a PKCS #10 request from a public key and subject, signs it, verifies it and encodes it,
 * or reads one back from DER. A request built from a key has no signature, so sign must run before
 * toASN1Object or getEncoded, which throw while the signature is null. The signed part,
 * certificationRequestInfo, is cached once in requestInfo. getRequestInfo builds it lazily from
 * the fields, while decode takes it straight from the input, so sign and verify both work over the
 * same encoded bytes.
 */
package com.elronor.crossworks.pkcs.pkcs10;

import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.crossworks.asn1.ASN1;
import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.ASN1Type;
import com.elronor.crossworks.asn1.BIT_STRING;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.ContextSpecific;
import com.elronor.crossworks.asn1.DerCoder;
import com.elronor.crossworks.asn1.INTEGER;
import com.elronor.crossworks.asn1.SEQUENCE;
import com.elronor.crossworks.asn1.SET;
import com.elronor.crossworks.x509.PublicKeyInfo;
import com.elronor.crossworks.x509.X500Name;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;

/**
 * A PKCS #10 certification request (RFC 2986):
 * <pre>
 * CertificationRequest ::= SEQUENCE {
 *   certificationRequestInfo SEQUENCE {
 *     version INTEGER { v1(0) }, subject Name, subjectPKInfo SubjectPublicKeyInfo,
 *     attributes [0] IMPLICIT SET OF Attribute },
 *   signatureAlgorithm AlgorithmIdentifier,
 *   signature BIT STRING }
 * </pre>
 */
public class CertificateRequest implements ASN1Type {

  private X500Name subject;
  private PublicKeyInfo publicKeyInfo;
  /**
   * The raw attributes component as decoded. It is null when the input had only three info
   * components or when the request was built locally.
   */
  private ASN1Object attributes;
  /**
   * The cached certificationRequestInfo. Once set it is never rebuilt, so it, not the other
   * fields, decides what is signed, verified and encoded.
   */
  private ASN1 requestInfo;
  private AlgorithmIdentifier signatureAlgorithm;
  /**
   * The signature value taken from the BIT STRING. It stays null until sign runs or decode reads
   * one, and verify and toASN1Object both test for that.
   */
  private byte[] signature;

  public CertificateRequest(PublicKey publicKey, X500Name subject) throws CodingException {
    this.subject = subject;
    this.publicKeyInfo = new PublicKeyInfo(publicKey);
  }

  public CertificateRequest(byte[] encoded) throws CodingException {
    decode(DerCoder.decode(encoded));
  }

  public CertificateRequest(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  public void decode(ASN1Object obj) throws CodingException {
    ASN1Object info = obj.getComponentAt(0);
    // Wrapping the received info object, instead of re-encoding the parsed fields later, lets
    // verify check the signature over the info as it arrived.
    requestInfo = new ASN1(info);
    subject = new X500Name(info.getComponentAt(1));
    publicKeyInfo = new PublicKeyInfo(info.getComponentAt(2));
    // Attributes are the fourth info component. When there are only three, the field is left null.
    attributes = info.countComponents() > 3 ? info.getComponentAt(3) : null;
    signatureAlgorithm = new AlgorithmIdentifier(obj.getComponentAt(1));
    signature = (byte[]) obj.getComponentAt(2).getValue();
  }

  private ASN1 getRequestInfo() throws CodingException {
    if (requestInfo == null) {
      SEQUENCE info = new SEQUENCE();
      info.addComponent(new INTEGER(0));
      info.addComponent(subject.toASN1Object());
      info.addComponent(publicKeyInfo.toASN1Object());
      // When no attributes are held, an empty [0] set is written, so a built info always has four
      // components: version 0, subject, key and attributes.
      info.addComponent(attributes != null ? attributes : new ContextSpecific(0, new SET(), true));
      requestInfo = new ASN1(info);
    }
    return requestInfo;
  }

  /**
   * Signs the request with the subject's private key.
   */
  public void sign(AlgorithmIdentifier signatureAlgorithm, PrivateKey privateKey) throws GeneralSecurityException {
    Signature signer = Signature.getInstance(signatureAlgorithm.getTransformation());
    signer.initSign(privateKey);
    // Only the encoded info is signed. The signature itself and its algorithm identifier sit
    // outside it, in the outer sequence.
    signer.update(getRequestInfo().getBytes());
    this.signatureAlgorithm = signatureAlgorithm;
    this.signature = signer.sign();
  }

  /**
   * @return whether the signature verifies with the request's own public key.
   */
  public boolean verify() throws GeneralSecurityException {
    if (signature == null || signatureAlgorithm == null) {
      return false;
    }
    Signature verifier = Signature.getInstance(signatureAlgorithm.getTransformation());
    // The key carried in the request itself checks the signature. A true result shows that the
    // signer holds the matching private key, and nothing about who the signer is.
    verifier.initVerify(getPublicKey());
    verifier.update(getRequestInfo().getBytes());
    return verifier.verify(signature);
  }

  public ASN1Object toASN1Object() throws CodingException {
    if (signature == null) {
      throw new CodingException("Certificate request is not signed");
    }
    SEQUENCE request = new SEQUENCE();
    // The cached info is reused here, so the encoded request carries exactly the bytes that were
    // signed or decoded.
    request.addComponent(getRequestInfo().toASN1Object());
    request.addComponent(signatureAlgorithm.toASN1Object());
    request.addComponent(new BIT_STRING(signature));
    return request;
  }

  public byte[] getEncoded() throws CodingException {
    return DerCoder.encode(toASN1Object());
  }

  public X500Name getSubject() {
    return subject;
  }

  public PublicKey getPublicKey() throws GeneralSecurityException {
    return publicKeyInfo.toPublicKey();
  }

  public AlgorithmIdentifier getSignatureAlgorithm() {
    return signatureAlgorithm;
  }
}
