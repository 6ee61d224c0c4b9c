/*
 * Wraps one X.509 certificate as a PKCS #12 CertBag. decode accepts only the x509Certificate type
 * identifier and rejects every other type. In both directions the DER certificate travels as the
 * content of an OCTET STRING inside the [0] tag.
 */
package com.elronor.crossworks.pkcs.pkcs12;

import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.ContextSpecific;
import com.elronor.crossworks.asn1.OCTET_STRING;
import com.elronor.crossworks.asn1.ObjectID;
import com.elronor.crossworks.asn1.SEQUENCE;
import com.elronor.crossworks.x509.X509Certificate;

/**
 * <pre>
 * CertBag ::= SEQUENCE {
 *   certId    BAG-TYPE.&amp;id ({CertTypes}),        -- x509Certificate
 *   certValue [0] EXPLICIT BAG-TYPE.&amp;Type ({CertTypes}{@certId}) }
 * </pre>
 * (PKCS #12); only X.509 certificates are handled.
 */
public class CertBag implements SafeBagContent {

  private X509Certificate certificate;

  public CertBag() {
  }

  public CertBag(X509Certificate certificate) {
    this.certificate = certificate;
  }

  public void decode(ASN1Object obj) throws CodingException {
    ObjectID certId = (ObjectID) obj.getComponentAt(0);
    // A certId other than x509Certificate fails here, before the value is touched.
    if (!certId.equals(ObjectID.pkcs9_x509Certificate)) {
      throw new CodingException("Unsupported PKCS#12 certificate type " + certId);
    }
    // Component 1 is the [0] wrapper. Its value is the OCTET STRING, and that string's value bytes
    // are the DER certificate.
    ASN1Object value = (ASN1Object) obj.getComponentAt(1).getValue();
    certificate = new X509Certificate((byte[]) value.getValue());
  }

  public X509Certificate getCertificate() {
    return certificate;
  }

  public ASN1Object toASN1Object() throws CodingException {
    SEQUENCE bag = new SEQUENCE();
    bag.addComponent(ObjectID.pkcs9_x509Certificate);
    try {
      // Mirrors decode: the certificate's DER encoding goes into an OCTET STRING wrapped in [0].
      bag.addComponent(new ContextSpecific(0, new OCTET_STRING(certificate.getEncoded())));
    } catch (java.security.cert.CertificateEncodingException e) {
      // The certificate's checked encoding exception is rethrown as a CodingException, keeping the
      // cause.
      throw new CodingException("Unable to encode certificate", e);
    }
    return bag;
  }

  public String toString() {
    // A bag with no certificate prints "CertBag: null".
    return "CertBag: " + (certificate == null ? null : certificate.getSubject());
  }
}
