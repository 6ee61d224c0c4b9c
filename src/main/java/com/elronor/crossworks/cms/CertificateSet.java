package com.elronor.crossworks.cms;

import com.elronor.crossworks.asn1.ASN;
import com.elronor.crossworks.asn1.ASN1InputStream;
import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.DerCoder;
import com.elronor.crossworks.asn1.SET;
import com.elronor.crossworks.x509.X509Certificate;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Vector;

/** Represents a collection of com.elronor.crossworks.x509.X509Certificate objects.
  * <p>
  * <p>document structure follows:
<code><pre>
CertificateSet ::= SET OF CertificateChoices
</pre></code>
 */
public class CertificateSet {

  /**
   * Holds CertificateChoices only; get and getX509Certificates cast every element to that type.
   */
  protected ArrayList certs = new ArrayList();

  /** Constructs an empty CertificateSet object.*/
  public CertificateSet() {
  }

  /** Constructs a CertificateSet object and wraps an array of supplied X509Certificates.
    * <p>
    * @param certificates the array of X509Certificate to store
    */
  public CertificateSet(X509Certificate[] certificates) {
    this();
    setCertificateSet(certificates);
  }

  public CertificateSet(ASN1InputStream asnStream) throws CodingException, IOException {
    this();
    decode(asnStream);
  }

  public CertificateSet(ASN1Object obj) throws CodingException {
    this();
    decode(obj);
  }

  /**
   * Duplicates are not checked, so the same entry added twice is encoded twice.
   */
  public boolean add(CertificateChoices c) {
    // CertificateChoices may hide an X509Certificate
    return certs.add(c);
  }

  public void decode(ASN1InputStream asnStream) throws CodingException, IOException {
    // The next object on the stream must be a SET; its elements are then decoded as below.
    decode(asnStream.readASN1Object(ASN.SET));
  }

  public void decode(ASN1Object asnObj) throws CodingException {
    // Elements are parsed as getElementClass(). An override must still name CertificateChoices or
    // a subclass, because the result is cast to CertificateChoices[].
    CertificateChoices[] certs = (CertificateChoices[])
      asnObj.parseSequenceOf(getElementClass());
      setCertificateSet(certs);
  }

  /** Returns the CertificateChoice specified by the X509CertificateIdentifierChoice.
    * <p>Returns <tt>null</tt> if there is no certificate that matches
    * the specified identifier.
    * @param id the X509CertificateIdentifierChoice
    * @return the X509Certificate or null
    */
  public X509Certificate get(X509CertificateIdentifierChoice id) {
    X509Certificate cert = null;

    Iterator iter = certs.iterator();
    while (iter.hasNext()) {
      CertificateChoices curCert = (CertificateChoices)iter.next();

      // Attribute certificates are skipped, and the first match in insertion order is returned.
      if( (curCert.isX509Certificate()) &&
          (id.isMatch((X509Certificate)curCert.getCertificate())) ) {
        cert = (X509Certificate)curCert.getCertificate();
        break;
      }
    }

    return cert;
  }

  /** Returns an array of CertificateChoices.
    * <p>This method returns certificates representing
    * both the X509 and Attribute certificates that are contained in the collection.
    * @return an array of <tt>CertificateChoices</tt> which wrap the X509 and Attribute certificates
    */
  public CertificateChoices[] getCertificateSet(){
    // A fresh array is built on each call, so changing it leaves the set unchanged, though the
    // CertificateChoices elements are shared.
    CertificateChoices[] choices = new CertificateChoices[certs.size()];
    return (CertificateChoices[])certs.toArray(choices);
  }

  /** Returns an array of supplied X509Certificates.
    * <p>This method returns only the X509 certificates
    * that are contained in the collection.
    * @return an array of X509Certificates
    */
 public X509Certificate[] getX509Certificates(){
      Vector x509Certs = new Vector();
      Iterator iter = certs.iterator();
      while(iter.hasNext()) {
        CertificateChoices curCert = (CertificateChoices)iter.next();
        // Only X.509 entries are copied, in set order; an empty set gives a zero-length array.
        if(curCert.isX509Certificate())
          x509Certs.add(curCert.getCertificate());
      }
      X509Certificate[] x509Array = new X509Certificate[x509Certs.size()];
      x509Certs.toArray(x509Array);

    return x509Array;
}

  /** Returns the encoded bytes of this CertificateSet object.
    * @return the encoded bytes of the object
    */
  public byte[] getEncoded() throws CodingException {
    return DerCoder.encode(toASN1Object());
  }

	/** Sets a new Certificate SET for wrapping in this CertificateSet object.<P>
  * <p>
  * @param certificates the Certificate SET
  */
  public void setCertificateSet(CertificateChoices[] certificates) {
    // Both setters replace the whole contents rather than appending to them.
    certs.clear();
    certs.addAll(Arrays.asList(certificates));
  }
   /** Sets a new Certificate SET for wrapping in this CertificateSet object.<P>
    * <p>
    * @param certificates the Certificate SET
    */
    public void setCertificateSet(X509Certificate[] certificates) {
       certs.clear();
       for(int i = 0; i < certificates.length; i++)
        certs.add(new CertificateChoices(certificates[i]));
    }

  /** Returns the number of Certificates contained in this CertificateSet collection.
   * <p>
   * @return the number of Certificates
   */
  public int size() {
      return certs.size();
  }

  /** Returns an ASN1Object representing this CertificateSet as a SET. */
  public ASN1Object toASN1Object() throws CodingException {
    CertificateChoices[] choices = getCertificateSet();
    return choices == null?
      null:
      new SET(choices);
  }

  /** Returns the description of the CertificateSet as a String.
    * @return the description of the object as a String
    */
  public String toString() {
    return certs.toString();
  }

  /**
   * This overridable method names the element type that decode uses.
   */
  protected Class getElementClass() {
    return CertificateChoices.class;
  }
}
