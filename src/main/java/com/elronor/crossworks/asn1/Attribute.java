/*
 * Holds one attribute as an object identifier plus a SET of values, either built from given values
 * or decoded from an ASN.1 object. A decoded attribute keeps its source wrapper, so toASN1Object
 * hands back that decoded form instead of building a new SEQUENCE.
 */
package com.elronor.crossworks.asn1;

public class Attribute implements ASN1Type {

  private ASN1 asnValue;
  private ObjectID attrType;
  private SET attrValues;
  
  protected Attribute() {
  }
  
  public Attribute(ObjectID type, ASN1Object[] value) {
    try {
      this.attrType = type;
      // Building the SET can throw CodingException, which is rethrown unchecked as
      // IllegalArgumentException so callers of the constructor need no checked handler.
      this.attrValues = new SET(value);
    } catch(CodingException e) {
      throw new IllegalArgumentException(e);
    }
  }
  
  public Attribute(ObjectID type, ASN1Type[] values) {
    try {
      this.attrType = type;
      this.attrValues = new SET(values);
    } catch(CodingException e) {
      throw new IllegalArgumentException(e);
    }
  }

  public Attribute(ASN1Object attrObj) throws CodingException {
    decode(attrObj);
  }
  
  public void decode(ASN1Object attrObj) throws CodingException {
    asnValue = new ASN1(attrObj);
    // Expects a SEQUENCE-shaped object whose component 0 is the ObjectID and component 1 the SET;
    // any other shape fails these casts with ClassCastException.
    this.attrType = (ObjectID)asnValue.getComponentAt(0);
    this.attrValues = (SET)asnValue.getComponentAt(1);
  }
  
  public ASN1Object toASN1Object() throws CodingException {
    
    if (asnValue != null) {
      return asnValue.toASN1Object();
    }

    // Reached only for attributes built from values; the components go in the same order, type
    // then values, that decode reads back.
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(this.attrType);
    seq.addComponent(this.attrValues);
    return seq;
  }
  
  /**
   * Obtain the OId of this <code>Attribute</code>.
   * @return OID of this <code>Attribute</code>.
   * @see ObjectID
   */
  public ObjectID getType() {
    return attrType;
  }
  
  /**
   * Obtain the values of this <code>Attribute</code>
   */
  public ASN1Object[] getValue() {
    return (ASN1Object[])attrValues.getValue();
  }


  /**
   * @return true if the type of this attribute matches that given. 
   */
  public boolean isType(ObjectID type) {
    return this.attrType.equals(type);
  }

  /** 
   * @see Object#equals(java.lang.Object)
   */
  public boolean equals(Object obj) {
    
    if (!(obj instanceof Attribute)) {
      return false;
    }
    Attribute that = (Attribute)obj;
    
    if (!this.attrType.equals(that.attrType)) {
      return false;
    }
    if (!this.attrValues.equals(that.attrValues)) {
      return false;
    }
    // the attribute is equal to the other
    return true;
  }

  public int hashCode() {
    assert false : "hashCode not designed";
    return 42;
  }
  
  /**
   * Returns a String representation.
   */
  public String toString() {
    StringBuffer str = new StringBuffer(this.attrType.getName());
    str.append(" = ");
    ASN1Object[] values = this.getValue();
    // Values are appended with no separator between them, and the text always ends with a newline.
    for (int i = 0; i < values.length; i++) {
      str.append(values[i].toString());
    }
    str.append("\n");
    return str.toString();
  }
}
