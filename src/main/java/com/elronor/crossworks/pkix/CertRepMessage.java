package com.elronor.crossworks.pkix;

import com.elronor.crossworks.asn1.ASN;
import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.ContextSpecific;
import com.elronor.crossworks.asn1.DerCoder;
import com.elronor.crossworks.asn1.SEQUENCE;
import com.elronor.crossworks.x509.X509Certificate;

import java.util.Vector;

/**
  * The CertRepMessage ASN.1 type.
  */

public class CertRepMessage
implements PKIBody
{
  /**
   * The version selects how caPubs is coded. Decode treats 0 as a tagged value and any other
   * number as a plain SEQUENCE. Encode accepts only 0 or 1.
   */
  private int _specVersion;

  private Vector _caPubs;
  private Vector _responses;

  /**
    * Public constructor.
    * @param specVersion version of the CMS Specification (must be 0 or 1).
    */
  public CertRepMessage(int specVersion)
  {
    _caPubs = new Vector();
    _responses = new Vector();
    _specVersion = specVersion;
  }

  /**
    * Public constructor.
    * @param asnObj The ASN1Object structure to be decoded.
    * @param specVersion version of the CMS Specification (must be 0 or 1).
    * @exception CodingException The ASN1Object is structured incorrectly.
    */
  public CertRepMessage(ASN1Object asnObj, int specVersion)
  throws CodingException
  {
    this(specVersion);
    decode(asnObj);
  }

  /**
    * Public constructor.
    * @param coding The encoded certificate response message.
    * @param specVersion version of the CMS Specification (must be 0 or 1).
    * @exception CodingException The encoded certificate response message is structured incorrectly.
    */
  public CertRepMessage(byte[] coding, int specVersion)
  throws CodingException
  {
    this(specVersion);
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

    ASN1Object obj = asnObj.getComponentAt(index);
    // caPubs is optional and is recognised only as a context-specific first component. Without it,
    // component 0 is the response sequence.
    if (obj.isA(ASN.ContextSpecific))
    {
      index++;
      SEQUENCE caPubsSeq;
      if (_specVersion == 0) caPubsSeq = ((ContextSpecific)obj).getValueAsSequence();
      else caPubsSeq = (SEQUENCE)obj.getValue();

      // This appends to _caPubs, so calling decode again on the same instance accumulates
      // certificates.
      for (int i = 0; i < caPubsSeq.countComponents(); i++)
        _caPubs.addElement(new X509Certificate(caPubsSeq.getComponentAt(i)));
    }

    // A component here that is not a SEQUENCE fails with ClassCastException.
    SEQUENCE responseSeq = (SEQUENCE)asnObj.getComponentAt(index);
    for (int i = 0; i < responseSeq.countComponents(); i++)
      _responses.addElement(new CertResponse(responseSeq.getComponentAt(i)));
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

    if (_specVersion == 0)
    {
      // Version 0 encodes only the first CA certificate under tag [1]; any others are dropped.
      if (_caPubs.size() > 0) seq.addComponent(
        new ContextSpecific(1, ((X509Certificate)_caPubs.elementAt(0)).toASN1Object())
      );
    }
    else if (_specVersion == 1)
    {
      // An empty caPubs list is left out entirely rather than encoded as an empty [1].
      if (_caPubs.size() > 0) seq.addComponent(
        new ContextSpecific(1, new SEQUENCE(_caPubs))
      );
    }
    else throw new CodingException("Unsupported version of CertRepMessage: " + _specVersion);

    seq.addComponent(new SEQUENCE(_responses));

    return seq;
  }

  ///////////////////////////////////////////////////////////////////////////////////////////
  //
  // Getters
  //
  ///////////////////////////////////////////////////////////////////////////////////////////

  /**
    * Gets all the public keys of the chain of CA that has certified the sender's public key.
    * @return the vector of X509Certificates.
    */
  public Vector getCaPubs() { return _caPubs; }
  
  /**
    * Gets all the <code>CertResponse</code> instances.
    * @return The vector of <code>CertResponse</code> instances.
    */
  public Vector getResponses() { return _responses; }

  /**
    * Gets the <code>CertResponse</code> array.
    * @return array of <code>CertResponse</code> instances
    */
  public CertResponse[] getResponsesAsArray() {
      
      // This is a snapshot of the responses, and it is empty when there are none.
      return (CertResponse[]) _responses.toArray(new CertResponse[0]);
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
    buf.append("\nCertRepMessage: ");
    for (int i = 0; i < _caPubs.size(); i++)
    {
      buf.append("\ncaPub: ");
      buf.append(((X509Certificate)_caPubs.elementAt(i)).toString());
    }
    for (int i = 0; i < _responses.size(); i++)
    {
      buf.append("\nCertResponse: ");
      buf.append(((CertResponse)_responses.elementAt(i)).toString());
    }
    return buf.toString();
  }
}
