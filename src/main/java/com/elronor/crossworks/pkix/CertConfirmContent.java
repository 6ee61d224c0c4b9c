package com.elronor.crossworks.pkix;

import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.SEQUENCE;

import java.util.Vector;

/**
  * The CertConfirmContent ASN.1 type.
  */

public class CertConfirmContent
implements PKIBody
{
  /**
   * The elements must be CertStatus instances, because toString casts each one.
   */
  private Vector certConfirmContent;

  /**
    * Public constructor.
    */
  public CertConfirmContent() {certConfirmContent = new Vector();}

  /**
    * Public constructor.
    * @param asnObj The ASN1Object structure to be decoded.
    * @exception CodingException The ASN1Object is structured incorrectly.
    */
  public CertConfirmContent(ASN1Object asnObj)
  throws CodingException
  {
    // this() creates an empty vector first, but decode then replaces it.
    this();
    decode(asnObj);
  }

  /**
    * Decode the ASN1Object structure.
    * @param asnObj The ASN1Object structure to be decoded.
    * @exception CodingException The ASN1Object is structured incorrectly.
    */
  public void decode(ASN1Object asnObj)
  throws CodingException
  {
    // This replaces the vector rather than appending to it, so statuses added before decode are
    // lost.
    certConfirmContent = asnObj.parseSequenceOfAsVector(CertStatus.class);
  }

  /**
    * Convert the object to an ASN1Object structure.
    * @return The ASN1Object structure which represents this object.
    * @exception CodingException The ASN1Object cannot be encoded.
    */
  public ASN1Object toASN1Object()
  throws CodingException
  {
    // An empty vector encodes as an empty SEQUENCE.
    return new SEQUENCE(certConfirmContent);
  }

  ///////////////////////////////////////////////////////////////////////////////////////////
  //
  // Setters
  //
  ///////////////////////////////////////////////////////////////////////////////////////////

  /**
    * Add the specified CertStatus.
    * @param certStatus The CertStatus.
    */
  public void addCertStatus(CertStatus certStatus)
  {
    certConfirmContent.add(certStatus);
  }

  /**
    * Get the vector of CertStatus's.
    * @return The vector of CertStatus's.
    */
  public Vector get()
  {
    // This returns the live vector. Changes to it alter what toASN1Object encodes.
    return certConfirmContent;
  }

  /**
    * Return the string representation of this object.
    */
  public String toString()
  {
    StringBuffer buf = new StringBuffer();
    buf.append("\nCertConfirmContent: ");
    for (int i = 0; i < certConfirmContent.size(); i++)
    {
      buf.append("\nCertStatus: ");
      buf.append(((CertStatus)certConfirmContent.elementAt(i)).toString());
    }
    return buf.toString();
  }
}
