package com.elronor.crossworks.pkix;

import com.elronor.crossworks.asn1.ASN;
import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.ASN1Type;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.INTEGER;
import com.elronor.crossworks.asn1.OCTET_STRING;
import com.elronor.crossworks.asn1.SEQUENCE;

import java.math.BigInteger;

/**
  * The CertResponse ASN.1 type.
  */

public class CertResponse
implements ASN1Type
{
  private int _certReqID;
  private PKIStatusInfo _status;
  private CertifiedKeyPair _certifiedKeyPair;
  private OCTET_STRING _responseInfo;

  /**
    * Public constructor.
    */
  public CertResponse() {}

  /**
    * Public constructor.
    * @param asnObj The ASN1Object structure to be decoded.
    * @exception CodingException The ASN1Object is structured incorrectly.
    */
  public CertResponse(ASN1Object asnObj)
  throws CodingException
  {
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
    int i;
    int index = 0;

    // intValue keeps only the low 32 bits of the request ID.
    BigInteger b = (BigInteger)asnObj.getComponentAt(index++).getValue();
    _certReqID = b.intValue();
    _status = new PKIStatusInfo(asnObj.getComponentAt(index++));

    // The optional components are recognised by type rather than by position. An OCTET STRING
    // becomes responseInfo and anything else is parsed as a CertifiedKeyPair. A repeated kind
    // overwrites the earlier one.
    for (i = index; i < asnObj.countComponents(); i++)
    {
      ASN1Object o = asnObj.getComponentAt(i);
      if (o.isA(ASN.OCTET_STRING)) _responseInfo = (OCTET_STRING)o;
      else _certifiedKeyPair = new CertifiedKeyPair(o);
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
    SEQUENCE seq = new SEQUENCE();

    seq.addComponent(new INTEGER(_certReqID));
    // Status is mandatory in the encoding.
    seq.addComponent(_status);
    // The key pair is always written before responseInfo, whatever order they were decoded in.
    if (_certifiedKeyPair != null) seq.addComponent(_certifiedKeyPair);
    if (_responseInfo != null) seq.addComponent(_responseInfo);

    return seq;
  }

  ///////////////////////////////////////////////////////////////////////////////////////////
  //
  // Setters
  //
  ///////////////////////////////////////////////////////////////////////////////////////////

  /**
    * Get the identifier associated with this certificate response.
    * @return The integer presentation of the certificate request id.
    */
  public int getCertReqID() { return _certReqID; }

  /**
    * Get the status information details associated with the 
    * acceptance or rejection of the certificate request.
    * @return The status information details.
    */
  public PKIStatusInfo getStatusInfo() { return _status; }

  /**
    * Gets the private key and cert associated with the 
    * acceptance of this certificate request.
    * @return The private key and cert.
    */
  public CertifiedKeyPair getCertifiedKeyPair() { return _certifiedKeyPair; }

  /**
    * Return the string representation of this object.
    */
  public String toString()
  {
    StringBuffer buf = new StringBuffer();
    buf.append("certReqID: " + _certReqID);
    // This throws NullPointerException if no status was set.
    buf.append("\nStatus: " + _status.toString());
    // The key pair is null when the decoded response had none, so it is appended only when
    // present.
    if (_certifiedKeyPair != null) buf.append("\nCertifiedKeyPair: " + _certifiedKeyPair.toString());
    if (_responseInfo != null) buf.append("\nResponseInfo: " + _responseInfo.toString());
    return buf.toString();
  }
}
