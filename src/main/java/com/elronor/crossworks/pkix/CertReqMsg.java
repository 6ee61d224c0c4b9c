package com.elronor.crossworks.pkix;

import com.elronor.crossworks.asn1.ASN;
import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.ASN1Type;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.DerCoder;
import com.elronor.crossworks.asn1.SEQUENCE;

/**
  * The CertReqMsg ASN.1 type.
  */

public class CertReqMsg
implements ASN1Type
{
  private CertRequest _certRequest;
  private ProofOfPossession _pop;

  /**
    * Public constructor.
    */
  public CertReqMsg() {}

  /**
    * Public constructor.
    * @param certRequest The CertRequest.
    * @param pop The ProofOfPossesion.
    */
  public CertReqMsg(CertRequest certRequest, ProofOfPossession pop)
  {
    setCertRequest(certRequest);
    setPOP(pop);
  }

  /**
    * Public constructor.
    * @param asnObj The ASN1Object structure to be decoded.
    * @exception CodingException The ASN1Object is structured incorrectly.
    */
  public CertReqMsg(ASN1Object asnObj)
  throws CodingException
  {
    this();
    decode(asnObj);
  }

  /**
    * Public constructor.
    * @param coding The encoded certificate request message.
    * @exception CodingException The encoded certificate request message is structured incorrectly.
    */
  public CertReqMsg(byte[] coding)
  throws CodingException
  {
    this();
    decode(DerCoder.decode(coding));
  }

  /**
    * Decode the ASN1Object structure.
    * @param asnObj The ASN1Object structure to be decoded.
    * @exception CodingException The ASN1Object is structured incorrectly.
    */
  public void decode(ASN1Object asnObj)
  throws CodingException
  {
    int index = 0;

    // The CertRequest is the mandatory first component.
    _certRequest = new CertRequest(asnObj.getComponentAt(index++));
    // Only the second component is examined; any components after it are ignored.
    if (asnObj.countComponents() > 1)
    {
      ASN1Object popOrRegInfo = asnObj.getComponentAt(index++);
      // A context-specific second component is taken as the POP. Anything else, such as regInfo,
      // is rejected with CodingException.
      if (popOrRegInfo.isA(ASN.ContextSpecific)) _pop = new ProofOfPossession(popOrRegInfo);
      else throw new CodingException("CertReqMsg.regInfo not implementented yet.");
    }

  }

  /**
    * Convert the object to an ASN1Object structure.
    * @return The ASN1Object structure which represents this object.
    * @exception CodingException The ASN1Object cannot be encoded.
    */
  public ASN1Object toASN1Object()
  throws CodingException
  {
    SEQUENCE certReqMsg = new SEQUENCE();
    certReqMsg.addComponent(_certRequest);
    // The POP is left out when null. regInfo is never encoded.
    if (_pop != null) certReqMsg.addComponent(_pop);
    return certReqMsg;
  }

  ///////////////////////////////////////////////////////////////////////////////////////////
  //
  // Setters
  //
  ///////////////////////////////////////////////////////////////////////////////////////////

  /**
    * Get the CertRequest.
    * @return The CertRequest.
    */
  public CertRequest getCertRequest()
  {
    return _certRequest;
  }

  /**
    * Set the CertRequest.
    * @param certRequest The CertRequest.
    */
  public void setCertRequest(CertRequest certRequest)
  {
    _certRequest = certRequest;
  }

  /**
    * Get the ProofOfPossession.
    * @return The ProofOfPossession.
    */
  public ProofOfPossession getPOP()
  {
    return _pop;
  }

  /**
    * Set the ProofOfPossession.
    * @param pop The ProofOfPossession.
    */
  public void setPOP(ProofOfPossession pop)
  {
    _pop = pop;
  }

  /**
    * Return the string representation of this object.
    */
  public String toString() { return toString(false); }

  /**
    * Return the string representation of this object.
    * @param detailed Give a detailed decoding of the object if true (not yet implemented).
    */
  public String toString(boolean detailed)
  {
    StringBuffer buf = new StringBuffer();
    buf.append("\nCertRequest: ");
    // This throws NullPointerException if no CertRequest was set.
    buf.append(_certRequest.toString());
    if (_pop != null)
    {
      buf.append("\nPOP: ");
      buf.append(_pop.toString());
    }
    return buf.toString();
  }
}
