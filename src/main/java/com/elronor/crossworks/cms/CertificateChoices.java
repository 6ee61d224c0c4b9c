package com.elronor.crossworks.cms;

import com.elronor.crossworks.asn1.ASN;
import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.ASN1Type;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.x509.X509Certificate;

import java.security.cert.Certificate;

/** Represents either an X.509 certificate or an attribute certificate.
  * <p>
  * <p>Document Structure follows:
<pre><code>
CertificateChoices ::= CHOICE {
     certificate               Certificate,
     attrCert             [1]  IMPLICIT AttributeCertificate }
</code></pre>

 */
public class CertificateChoices implements ASN1Type {

  private ASN1Object attributeCertificate;
  private X509Certificate x509Certificate;

  /** Constructs an empty CertificateChoices object. */
  public CertificateChoices() {}

  /** Constructs a CertificateChoices object and wraps the supplied X509Certificate.
    * <p>
    * @param x509Certificate the certificate
    */
  public CertificateChoices(X509Certificate x509Certificate) {
    this();
    this.x509Certificate = x509Certificate;
  }

  /** Decodes a CertificateChoices structure from an ASN1Object.
    * @param asnObj the ASN1Object to decode
    * @exception CodingException if <tt>asnObj</tt> does not represent a CertificateChoices structure
    */
  public void decode(ASN1Object asnObj) throws CodingException {
    // Any object that is not context-specific is parsed as an X.509 certificate. A
    // context-specific one is kept raw only when its tag is 1, the attrCert alternative.
    if(!asnObj.isA(ASN.ContextSpecific)) {
       x509Certificate = new  X509Certificate(asnObj);
    } else {
       // Any other tag leaves both fields as they were, so a fresh object stays empty and
       // toASN1Object will throw.
       ASN type = asnObj.getAsnType();
       if(type.getTag() == 1)
         attributeCertificate = asnObj;
    }
  }

  /** Returns an ASN1Object representing the wrapped certificate. */
  public ASN1Object toASN1Object() throws CodingException {
     ASN1Object asnObj = null;
     // The X.509 form wins if both fields are set; if neither is set, encoding fails.
     if(isX509Certificate()) {
       asnObj = x509Certificate.toASN1Object();
     }else if(isAttributeCert()) {
       asnObj = attributeCertificate;
     }else
       throw new CodingException("Empty CertificateChoices.");

     return asnObj;
  }

  /** Returns the wrapped X.509 certificate, or null if there is none.
   * @return the certificate
   */

  public Certificate getCertificate() {
		Certificate cert = null;
		// An attribute certificate yields null here, after a message on System.err.
		if(isX509Certificate())
			cert =  x509Certificate;
		else if (isAttributeCert())
			System.err.println("AttributeCertificate's not yet implemented.");

    return cert;
  }

  /** Returns boolean to indicate whether this CertificateChoices object is an Attribute
   * certificate or not.
   * <p>
   * @return boolean indicating if this certificate is an Attribute certificate or not
   */
  public boolean isAttributeCert() {
    return attributeCertificate != null;
  }
  /** Returns boolean to indicate whether this CertificateChoices object is an X.509 certificate or not.
    * <p>
    * @return boolean indicating if this certificate is an X.509 certificate or not
    */
  public boolean isX509Certificate() {
    return x509Certificate != null;
  }

  public String toString() {
    String string = null;

    // An empty object falls back to Object.toString.
    if(isX509Certificate())
      string = x509Certificate.toString();
    else if (isAttributeCert())
      string = "AttributeCertificate";
    else
      string = super.toString();

    return string;
  }
}
