package com.elronor.crossworks.asn1;

/**
 * Contains a value of a Choice type.
 * 
 *
 */
public
class ASN1ChoiceValue {

  /**
   * Marks the default, untagged alternative. As -1 it is never a valid map index.
   */
  public final static int TAG_DEFAULT = -1;

  protected int tag;
  protected Object value;
  protected boolean isTagged;



  /**
   * Creates an untagged ASN1ChoiceValue for the default tag and a given value.
   * 
   */
  public
  ASN1ChoiceValue(Object aChoice)
  {
    this(TAG_DEFAULT, aChoice);

    // The chained constructor sets isTagged to true, so it is reset here after that call returns.
    isTagged = false;
  }



  /**
   * Creates a ASN1ChoiceValue for a given tag and value.
   * 
   */
  public
  ASN1ChoiceValue(int aTag, Object aChoice)
  {
    setTag(aTag);
    setValue(aChoice);

    isTagged = true;
  }



  /**
   * @return the contained value
   * 
   */
  public
  Object getValue()
  {
    return(value);
  }



  /**
   * Sets the contained value.
   * 
   */
  public
  void setValue(Object aValue)
  {
    // The field is assigned before the check, so a rejected value is still stored when the
    // exception is thrown.
    value = aValue;

    /* Assertion */
    if (!isASN1Object() && !isASN1Type())
      throw new IllegalArgumentException("Illegal choice: "+value.getClass().getName());
  }



  /**
   * @return the context-specific tag value
   * 
   */
  public
  int getTag()
  {
    return(tag);
  }



  /**
   * Sets the context-specific tag
   * 
   */
  public
  void setTag(int aValue)
  {
    tag = aValue;
  }



  /**
   * @return <code>true</code> if the value is an ASN1Object
   * 
   */
  public
  boolean isASN1Object() {
    return(value instanceof ASN1Object);
  }


  /**
   * @return <code>true</code> if the value is an ASN1Type
   * 
   */
  public
  boolean isASN1Type() {
    return(value instanceof ASN1Type);
  }


  /**
   * @return <code>true</code> if the choice value
   *    is the default value.
   * 
   */
  public
  boolean isDefault() {
    return(tag == ASN1ChoiceValue.TAG_DEFAULT);
  }
  
  
  
  public boolean isTagged() {
    return isTagged;
  }
  
  
  
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    ASN1ChoiceValue that = (ASN1ChoiceValue) o;

    if (isTagged != that.isTagged) return false;
    // Tags are compared only for tagged values. Untagged values are equal by value alone.
    if (isTagged && tag != that.tag) return false;
    if (null == value) return (null == that.value);
    
    return value.equals(that.value);
  }



  @Override
  public int hashCode() {
    // Every instance hashes to the same value. This stays consistent with equals, but when
    // assertions are enabled the call fails.
    assert false : "hashCode not designed";
    return 42;
  }




  /**
   * Decodes an ASN1Object to this choice value.
   * 
   */
  public
  void decode(ASN1Object obj) throws CodingException {
    decode(obj, false);
  }



  /**
   * Decodes an ASN1Object to this choice value.
   * 
   */
  public
  void decode(ASN1Object obj, boolean implicit)
    throws CodingException {
    // ASN1Type values decode in place. The default gets the object itself, and a tagged value gets
    // the object inside the tag wrapper.
    if (isASN1Type()) {
      if (isDefault()) {
        ((ASN1Type) value).decode(obj);
      } else {
        ((ASN1Type) value).decode((ASN1Object) obj.getValue());
      }
    } else {
      // ASN1Object values are replaced. With IMPLICIT, the contents are read as the type of the
      // placeholder instance, which serves only as a type template.
      if (isDefault())
        value = obj;
      else if (implicit)
        value = ((ContextSpecific) obj).getValueAs(((ASN1Object) value).getAsnType());
      else
        value = obj.getValue();
    }
  }



  /**
   * Converts the ASN1ChoiceValue to an ASN1Object.
   * 
   */
  public
  ASN1Object toASN1Object()
    throws CodingException {
    ASN1Object converted;

    if (isASN1Object())
      converted = (ASN1Object) value;
    else
      converted = ((ASN1Type) value).toASN1Object();

    return(converted);
  }
}
