package com.elronor.crossworks.pkix;

import com.elronor.crossworks.asn1.ASN1;
import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.ASN1Type;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.ObjectID;
import com.elronor.crossworks.asn1.SEQUENCE;

/**
  * The AttributeTypeAndValue ASN.1 type.
  */

public class AttributeTypeAndValue
implements ASN1Type
{
  /**
   * This holds the structure last decoded or encoded. It is overwritten by both decode and
   * toASN1Object.
   */
  private ASN1 _attributeTypeAndValue;

  private ObjectID _type;
  private Object _value;

  /**
    * Public constructor.
    */
  public AttributeTypeAndValue() {}

  /**
    * Public constructor.
    * @param asnObj The ASN1Object structure to be decoded.
    * @exception CodingException The ASN1Object is structured incorrectly.
    */
  public AttributeTypeAndValue(ASN1Object asnObj)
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
    int index = 0;

    _attributeTypeAndValue = new ASN1(asnObj);

    // The first component must be an OID whose decoded value is a String. A different value type
    // fails the cast.
    _type = new ObjectID((String)_attributeTypeAndValue.getComponentAt(index++).getValue());
    // The value is not interpreted. toASN1Object casts it back, so setValue must be given an
    // ASN1Object or encoding throws ClassCastException.
    _value = _attributeTypeAndValue.getComponentAt(index++); // just keep as ASN1Object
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

    ci.addComponent(_type);
    ci.addComponent((ASN1Object)_value);

    _attributeTypeAndValue = new ASN1(ci);
    return ci;
  }

  ///////////////////////////////////////////////////////////////////////////////////////////
  //
  // Setters
  //
  ///////////////////////////////////////////////////////////////////////////////////////////

  /**
    * Set the type of this attribute.
    * @param type The ObjectID of the attribute type of this attribute.
    */
  public void setType(ObjectID type)
  {
    _type = type;
  }

  /**
    * Set the value of this attribute.
    * @param value The value of this attribute.
    */
  public void setValue(Object value)
  {
    _value = value;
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
    buf.append("\nType: " + _type.toString());
    // This throws NullPointerException if either type or value was never set.
    buf.append("\nValue: " + _value.toString());
    return buf.toString();
  }
}
