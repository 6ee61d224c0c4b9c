package com.elronor.crossworks.pkix;

import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.ASN1Type;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.DerCoder;
import com.elronor.crossworks.asn1.INTEGER;
import com.elronor.crossworks.asn1.SEQUENCE;

import java.math.BigInteger;

/**
  * The CertRequest ASN.1 type.
  */

public class CertRequest
implements ASN1Type
{
  private int _specVersion = 1;

  private int _certRequestID;
  private CertTemplate _certTemplate;
  private Controls _controls;

  /**
    * Public constructor.
    */
  public CertRequest() {}

  /**
    * Public constructor.
    * @param requestID The certificate request id.
    * @param certTemplate The certificate template.
    * @param controls The controls.
    */
  public CertRequest(int requestID, CertTemplate certTemplate, Controls controls)
  {
    setCertRequestID(requestID);
    setCertTemplate(certTemplate);
    setControls(controls);
  }

  /**
    * Public constructor.
    * @param coding The encoded structure.
    * @exception CodingException The encoded structure is structured incorrectly.
    */
  public CertRequest(byte[] coding)
  throws CodingException
  {
    this();
    decode(DerCoder.decode(coding));
  }

  /**
    * Public constructor.
    * @param asnObj The ASN1Object structure to be decoded.
    * @exception CodingException The ASN1Object is structured incorrectly.
    */
  public CertRequest(ASN1Object asnObj)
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
    int index = 0;

    // intValue keeps only the low 32 bits, so a request ID outside the int range is silently
    // changed.
    BigInteger b = (BigInteger)asnObj.getComponentAt(index++).getValue();
    _certRequestID = b.intValue();

    // The template is always decoded as version 1, whatever _specVersion holds.
    _certTemplate = new CertTemplate(1, asnObj.getComponentAt(index++));

    // Controls are optional and are taken only from the third component. Components after the
    // third are ignored.
    if (asnObj.countComponents() > 2) _controls
      = new Controls(asnObj.getComponentAt(index++));
  }

  /**
    * Convert the object to an ASN1Object structure.
    * @return The ASN1Object structure which represents this object.
    * @exception CodingException The ASN1Object cannot be encoded.
    */
  public ASN1Object toASN1Object()
  throws CodingException
  {
    SEQUENCE ci = new SEQUENCE();

    // The ID is encoded from the stored int, so a truncated ID does not round-trip to its original
    // value.
    ci.addComponent(new INTEGER(_certRequestID));
    // A template is required; a null one throws NullPointerException here.
    ci.addComponent(_certTemplate.toASN1Object());
    // Controls are left out when null.
    if (_controls != null) ci.addComponent(_controls.toASN1Object());

    return ci;
  }

  ///////////////////////////////////////////////////////////////////////////////////////////
  //
  // Setters
  //
  ///////////////////////////////////////////////////////////////////////////////////////////

  /**
    * Sets a number unique within the context of this message. Typically
    * this number would be used as a correlation handler by the client.
    * @param aCertRequestID The certificate request id.
    */
  public void setCertRequestID(int aCertRequestID)
  {
    // Uniqueness is not checked here; the caller must keep IDs distinct within one message.
    _certRequestID = aCertRequestID;
  }
  
  /**
    * Gets the unique numeric identifer for this certificate request.
    * @return The integer presentation of the certificate request id.
    */
  public int getCertRequestID()
  {
    return _certRequestID;
  }
  
  /**
    * Gets the certificate template associated with this certificate
    * request.
    * @return The certificate template.
    */
  public CertTemplate getCertTemplate()
  {
    return _certTemplate;
  }

  /**
    * Sets the certificate template characteristics that the client
    * would like to configure the request.
    * @param aCertTemplate The certificate template.
    */
  public void setCertTemplate(CertTemplate aCertTemplate)
  {
    _certTemplate = aCertTemplate;
  }
  
  /**
    * Gets the controls (if any) associated with this certificate
    * template.
    * @return The controls (if any) associated with the certificate
    * template.
    */
  public Controls getControls()
  {
    return _controls;
  }

  /**
    * Sets the controls (if any) that the client would like to configure
    * for the certificate request. Note: The behavior of this request should
    * be consistent with the cmp interface specifications for the certificate
    * authority. It is assumed that clients would know the semantics of 
    * certificate authority interfaces in order to properly configure these 
    * server-specific fields.
    * @param aControls The controls.
    */
  public void setControls(Controls aControls)
  {
    _controls = aControls;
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
    buf.append("\nCertRequestID: " + _certRequestID);
    buf.append("\nCertTemplate: ");
    // This throws NullPointerException if no template was set.
    buf.append(_certTemplate.toString());
    if (_controls != null)
    {
      buf.append("\nControls: ");
      buf.append(_controls.toString());
    }
    return buf.toString();
  }
}
