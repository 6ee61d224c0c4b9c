package com.elronor.crossworks.asn1;

/**
 * A class that represents a string.
 */
public abstract class ASN1BinaryString extends ASN1Object {
  /**
   * Constructs an ASN.1 BIT STRING
   */
  public ASN1BinaryString() {
  }

  /**
   * Constructs an ASN.1 BIT STRING from a byte array.
   * 
   * @param newValue The byte array to set the AS.1 Object value to
   */
  public ASN1BinaryString(byte[] newValue) {
    this();
    // The caller's array is stored as given, so later changes to that array show through.
    value = newValue;
  }

  /**
   * Retrieves the value of this object.
   * 
   * @return A byte[] value for this object.
   */
  public Object getValue() {
    // This returns the stored array itself, not a copy.
    return value;
  }

  /**
   * Sets the value of this object.
   * 
   * @param newValue The byte[] to set this object value to.
   */
  public void setValue(Object newValue) {
    // new byte[0].getClass() is byte[].class. The value is checked against it before the cast.
    checkValue(newValue, new byte[0].getClass());
    value = (byte[]) newValue;
  }

  // --------------------------------------------------------------------------------------
  // Instance Members
  // --------------------------------------------------------------------------------------
  /**
   * The byte[] which represents the object value.
   */
  protected byte[] value;
}
