package com.elronor.crossworks.pkix;

import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.SEQUENCE;

import java.util.Vector;

/**
  * The CertReqMessages ASN.1 type.
  */

public class CertReqMessages
implements PKIBody
{
  private int _specVersion = 1;

  /**
   * The elements must be CertReqMsg instances, because toString casts each one.
   */
  private Vector _certReqMsgs;

  /**
    * Public constructor.
    */
  public CertReqMessages() { _certReqMsgs = new Vector(); }

  /**
    * Public constructor.
    * @param asnObj The ASN1Object structure to be decoded.
    * @exception CodingException The ASN1Object is structured incorrectly.
    */
  public CertReqMessages(ASN1Object asnObj)
  throws CodingException
  {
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
    // This replaces the vector, so messages added before decode are lost.
    _certReqMsgs = asnObj.parseSequenceOfAsVector(CertReqMsg.class);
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
    return new SEQUENCE(_certReqMsgs);
  }

  ///////////////////////////////////////////////////////////////////////////////////////////
  //
  // Setters
  //
  ///////////////////////////////////////////////////////////////////////////////////////////

  /**
    * Add the specifies CertReqMsg to the vector of CertReqMsg's.
    * @param certReqMsg The CertReqMsg.
    */
  public void addCertReqMsg(CertReqMsg certReqMsg)
  {
    _certReqMsgs.add(certReqMsg);
  }

  /**
    * Get the vector of CertReqMsg's.
    * @return The vector of CertReqMsg's.
    */
  public Vector getCertReqMsgs()
  {
    // This returns the live vector. Changes to it alter what toASN1Object encodes.
    return _certReqMsgs;
  }

  /**
    * Set the vector of CertReqMsg's.
    * @param certReqMsgs The vector of CertReqMsg's.
    */
  public void setCertReqMsgs(Vector certReqMsgs)
  {
    // The given vector is stored as is. A null vector makes addCertReqMsg and toString throw
    // NullPointerException.
    _certReqMsgs = certReqMsgs;
  }

  /**
    * Return the string representation of this object.
    */
  public String toString()
  {
    StringBuffer buf = new StringBuffer();
    buf.append("\nCertReqMessages: ");
    for (int i = 0; i < _certReqMsgs.size(); i++)
    {
      buf.append("\nCertReqMsg: ");
      buf.append(((CertReqMsg)_certReqMsgs.elementAt(i)).toString());
    }
    return buf.toString();
  }
}
