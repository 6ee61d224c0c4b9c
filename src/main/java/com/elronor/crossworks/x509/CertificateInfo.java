/*
 * Holds the fields of a certificate's to-be-signed part, filled either from a decoded ASN.1
 * sequence or through setters, and produces its ASN.1 form and DER octets. decode walks the
 * components in schema order with a running index, then keeps the input as the cached encoding.
 * toASN1Object returns that cache when present; otherwise it builds a SEQUENCE from the fields and
 * caches it. Each setter clears the cache, so the next getEncoded rebuilds from the fields.
 * Changes made to an object that a getter returned do not clear the cache.
 */
package com.elronor.crossworks.x509;

import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.crossworks.asn1.ASN;
import com.elronor.crossworks.asn1.ASN1;
import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.ASN1Type;
import com.elronor.crossworks.asn1.BIT_STRING;
import com.elronor.crossworks.asn1.ChoiceOfTime;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.ContextSpecific;
import com.elronor.crossworks.asn1.INTEGER;
import com.elronor.crossworks.asn1.SEQUENCE;
import com.elronor.crossworks.x509.extensions.X509Extensions;

import java.math.BigInteger;
import java.util.Date;

/**
 * The signed part of an X.509 certificate (RFC 5280):
 * <pre>
 * TBSCertificate ::= SEQUENCE {
 *   version         [0] EXPLICIT Version DEFAULT v1,
 *   serialNumber        CertificateSerialNumber,
 *   signature           AlgorithmIdentifier,
 *   issuer              Name,
 *   validity            Validity,
 *   subject             Name,
 *   subjectPublicKeyInfo SubjectPublicKeyInfo,
 *   issuerUniqueID  [1] IMPLICIT UniqueIdentifier OPTIONAL,
 *   subjectUniqueID [2] IMPLICIT UniqueIdentifier OPTIONAL,
 *   extensions      [3] EXPLICIT Extensions OPTIONAL }
 * </pre>
 * The version is kept as the certificate version number (1 to 3), not its encoded value. A
 * decoded instance keeps its encoding until a setter changes it.
 */
public class CertificateInfo implements ASN1Type {

  /**
   * Certificate version number from 1 to 3; the encoded INTEGER is one less, so v3 is stored as 3
   * and written as 2. At 1, no [0] field is written.
   */
  int _version = 1;
  BigInteger _serialNumber;
  AlgorithmIdentifier _signatureAlgorithm;
  X500Name _issuer;
  ChoiceOfTime _validNotBefore;
  ChoiceOfTime _validNotAfter;
  X500Name _subject;
  PublicKeyInfo _publicKeyInfo;
  /**
   * Null when absent; written under implicit tag [1] or [2].
   */
  BIT_STRING _issuerUniqueID;
  BIT_STRING _subjectUniqueID;
  /**
   * When null or empty, no [3] field is written.
   */
  X509Extensions _extensions;

  /**
   * The decoded or last built encoding; cleared by every setter.
   */
  private ASN1 _encoding;

  public CertificateInfo() {
  }

  public CertificateInfo(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  public void decode(ASN1Object obj) throws CodingException {
    // The optional version at the front shifts every later field by one, so positions are tracked
    // in i rather than fixed.
    int i = 0;
    ASN1Object component = obj.getComponentAt(i);
    if (component.isA(ASN.ContextSpecific) && component.getTag() == 0) {
      // The [0] wraps an explicit INTEGER whose inner value is unwrapped; an encoded 2 gives
      // version 3.
      _version = ((BigInteger) ((ASN1Object) component.getValue()).getValue()).intValue() + 1;
      i++;
    } else {
      _version = 1;
    }
    _serialNumber = (BigInteger) obj.getComponentAt(i++).getValue();
    _signatureAlgorithm = new AlgorithmIdentifier(obj.getComponentAt(i++));
    _issuer = new X500Name(obj.getComponentAt(i++));
    // Validity is a nested SEQUENCE of notBefore, then notAfter.
    ASN1Object validity = obj.getComponentAt(i++);
    _validNotBefore = new ChoiceOfTime(validity.getComponentAt(0));
    _validNotAfter = new ChoiceOfTime(validity.getComponentAt(1));
    _subject = new X500Name(obj.getComponentAt(i++));
    _publicKeyInfo = new PublicKeyInfo(obj.getComponentAt(i++));
    // Reset so that values from an earlier decode of this instance do not survive when the new
    // input lacks them.
    _issuerUniqueID = null;
    _subjectUniqueID = null;
    _extensions = null;
    // Every remaining component must be context-specific. Another class fails the cast with
    // ClassCastException, and a tag other than 1 to 3 raises CodingException.
    for (; i < obj.countComponents(); i++) {
      ContextSpecific tagged = (ContextSpecific) obj.getComponentAt(i);
      switch (tagged.getTag()) {
        case 1:
          // Tags [1] and [2] are implicit, so their contents are reread as a BIT STRING.
          _issuerUniqueID = (BIT_STRING) tagged.getValueAs(ASN.BIT_STRING);
          break;
        case 2:
          _subjectUniqueID = (BIT_STRING) tagged.getValueAs(ASN.BIT_STRING);
          break;
        case 3:
          // Tag [3] is explicit, so the tagged value is already the Extensions sequence.
          _extensions = new X509Extensions((ASN1Object) tagged.getValue());
          break;
        default:
          throw new CodingException("Unknown TBSCertificate field [" + tagged.getTag() + "]");
      }
    }
    // The input is kept so that getEncoded returns the octets as received, which are the octets
    // the signature was made over.
    _encoding = new ASN1(obj);
  }

  public ASN1Object toASN1Object() throws CodingException {
    if (_encoding != null) {
      return _encoding.toASN1Object();
    }
    SEQUENCE seq = new SEQUENCE();
    // Version 1 is the DEFAULT and is left out. For example, version 3 is written as [0] holding
    // INTEGER 2.
    if (_version > 1) {
      seq.addComponent(new ContextSpecific(0, new INTEGER(_version - 1)));
    }
    seq.addComponent(new INTEGER(_serialNumber));
    // The required fields must be set before the first build; a null algorithm, name, time or key
    // info fails at its toASN1Object call with NullPointerException.
    seq.addComponent(_signatureAlgorithm.toASN1Object());
    seq.addComponent(_issuer.toASN1Object());
    SEQUENCE validity = new SEQUENCE();
    validity.addComponent(_validNotBefore.toASN1Object());
    validity.addComponent(_validNotAfter.toASN1Object());
    seq.addComponent(validity);
    seq.addComponent(_subject.toASN1Object());
    seq.addComponent(_publicKeyInfo.toASN1Object());
    if (_issuerUniqueID != null) {
      seq.addComponent(new ContextSpecific(1, _issuerUniqueID, true));
    }
    if (_subjectUniqueID != null) {
      seq.addComponent(new ContextSpecific(2, _subjectUniqueID, true));
    }
    // An extensions object with no entries is omitted, since Extensions has SIZE (1..MAX).
    if (_extensions != null && _extensions.hasExtensions()) {
      seq.addComponent(new ContextSpecific(3, _extensions.toASN1Object()));
    }
    // Cached, so later calls return this sequence until a setter clears it.
    _encoding = new ASN1(seq);
    return seq;
  }

  /**
   * @return the DER encoding, the octets that the certificate signature covers.
   */
  public byte[] getEncoded() throws CodingException {
    if (_encoding == null) {
      // Run only for the side effect of setting _encoding.
      toASN1Object();
    }
    return _encoding.getBytes();
  }

  public int getVersion() {
    return _version;
  }

  public void setVersion(int version) {
    _version = version;
    _encoding = null;
  }

  public BigInteger getSerialNumber() {
    return _serialNumber;
  }

  public void setSerialNumber(BigInteger serialNumber) {
    _serialNumber = serialNumber;
    _encoding = null;
  }

  public AlgorithmIdentifier getSignatureAlgorithm() {
    return _signatureAlgorithm;
  }

  public void setSignatureAlgorithm(AlgorithmIdentifier signatureAlgorithm) {
    _signatureAlgorithm = signatureAlgorithm;
    _encoding = null;
  }

  public X500Name getIssuer() {
    return _issuer;
  }

  public void setIssuer(X500Name issuer) {
    _issuer = issuer;
    _encoding = null;
  }

  public X500Name getSubject() {
    return _subject;
  }

  public void setSubject(X500Name subject) {
    _subject = subject;
    _encoding = null;
  }

  public ChoiceOfTime getValidNotBefore() {
    return _validNotBefore;
  }

  public void setValidNotBefore(Date date) {
    _validNotBefore = new ChoiceOfTime(date);
    _encoding = null;
  }

  public ChoiceOfTime getValidNotAfter() {
    return _validNotAfter;
  }

  public void setValidNotAfter(Date date) {
    _validNotAfter = new ChoiceOfTime(date);
    _encoding = null;
  }

  public PublicKeyInfo getPublicKeyInfo() {
    return _publicKeyInfo;
  }

  public void setPublicKeyInfo(PublicKeyInfo publicKeyInfo) {
    _publicKeyInfo = publicKeyInfo;
    _encoding = null;
  }

  public boolean[] getIssuerUniqueID() {
    return _issuerUniqueID == null ? null : _issuerUniqueID.toBooleanArray();
  }

  public boolean[] getSubjectUniqueID() {
    return _subjectUniqueID == null ? null : _subjectUniqueID.toBooleanArray();
  }

  public X509Extensions getV3Extensions() {
    return _extensions;
  }

  /**
   * False for both a null and an empty extensions object, matching the condition under which
   * toASN1Object writes the [3] field.
   */
  public boolean hasV3Extensions() {
    return _extensions != null && _extensions.hasExtensions();
  }

  public void setExtensions(X509Extensions extensions) {
    _extensions = extensions;
    _encoding = null;
  }
}
