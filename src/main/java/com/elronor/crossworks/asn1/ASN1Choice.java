package com.elronor.crossworks.asn1;

/**
 * ASN1Choice provides a wrapper for ASN.1 CHOICE object types. Unlike the other ASN.1 types represented in this package, the ASN.1 CHOICE is a representation of the ASN.1 grammar.
 * <p>
 * Crossworks offers three different decoding options:
 * <ol>
 * <li>Exact Match: If the tag values are not ambiguous, an exact match algorithm will work:</li>
 * <li>Ordered Match: If there are both implicit and explicit context-specific tag values, the order of the tags must be taken into account:</li>
 * <li>Forced Match: If neither of the above matches work, then only one value of the CHOICE will be attempted before that decoding is forced given the information available:</li>
 * </ol>
 */
public abstract class ASN1Choice implements ASN1Type {
  /**
   * Default protected constructor; creates the default map
   */
  protected ASN1Choice() {
    // This runs before the subclass's field initializers, so getDefaultChoiceMap must not depend
    // on subclass instance fields.
    choiceMap = getDefaultChoiceMap();
  }

  /**
   * Public constructor; decodes the supplied ASN.1 <code>Object</code> using the default choice map
   * @param anASN1Object supplied ASN.1 Object that is to be decoded
   */
  public ASN1Choice(ASN1Object anASN1Object) throws CodingException {
    this();
    // The map must already be set, because decode uses it to pick the choice.
    decode(anASN1Object);
  }

  /**
   * Protected constructor; calls setChoice() to set the internal object
   *  based on the supplied object
   */
  protected ASN1Choice(ASN1Type anASN1Type) {
    this();
    setChoice(anASN1Type);
  }

  /**
   * Protected constructor; calls setChoice() to set the internal object
   *  based on the supplied object
   */
  protected ASN1Choice(int aTag, Object anASN1ObjectOrType) {
    this();
    setChoice(new ASN1ChoiceValue(aTag, anASN1ObjectOrType));
  }

  public void decode(ASN1Object anObject) throws CodingException {
    setChoice(choiceMap.decode(anObject));
  }

  /**
   * Determines if the object, <code>anObject</code>, passed in is the same
   * as this object.
   *
   * @param  anObject  the object to compare
   * @return  <code>true</code> if the same, <code>false</code> if not.
   */
  public boolean equals(Object anObject) {
    if (null == anObject) {
      return false;
    }
    if (this == anObject) {
      return true;
    }
    // The classes must match exactly, so a subclass instance never equals a parent instance.
    if (!getClass().equals(anObject.getClass())) {
      return false;
    }
    // Two instances with no choice set are equal.
    ASN1ChoiceValue otherChoice = ((ASN1Choice)anObject).choice;
    return ((choice == null) ? (otherChoice == null) : choice.equals(otherChoice));
  }

  /**
   * Returns a hash code consistent with <code>equals</code>.
   *
   * @return  the hash code of this object
   */
  public int hashCode() {
    return ((choice == null) ? 0 : choice.hashCode());
  }

  /**
   * Returns the value of the choice object
   *
   * @return  an Object
   */
  public Object getChoice() {
    return ((choice == null) ? null : choice.getValue());
  }

  /**
   * Returns the tag value of the choice object
   *
   * @return the tag value of the choice object
   */
  public int getTag() {
    // -1 also marks default choices, so it does not tell "no choice" apart from a default choice.
    return ((choice == null) ? -1 : choice.getTag());
  }

  /**
   * Gets the default choice map for this ASN.1 CHOICE
   * @return default choice map
   */
  abstract protected ASN1ChoiceMap getDefaultChoiceMap();

  /**
   * Sets the value of the choice object given an ASN1Type
   * @param anASN1Type
   */
  public void setChoice(ASN1Type anASN1Type) {
    setChoice(new ASN1ChoiceValue(anASN1Type));
  }

  /**
   * Sets the value of the choice object given an ASN1Object
   * @param anASN1Object
   */
  public void setChoice(ASN1Object anASN1Object) {
    setChoice(new ASN1ChoiceValue(anASN1Object));
  }

  /**
   * Sets the value of the choice object given an ASN1Type, and a tag value
   * @param anASN1Type
   */
  public void setChoice(int aTag, ASN1Type anASN1Type) {
    setChoice(new ASN1ChoiceValue(aTag, anASN1Type));
  }

  /**
   * Sets the value of the choice object given an ASN1Object, and a tag value
   * @param anASN1Object
   */
  public void setChoice(int aTag, ASN1Object anASN1Object) {
    setChoice(new ASN1ChoiceValue(aTag, anASN1Object));
  }

  /**
   * Sets the default choice. 
   * 
   * It sets the given value as the choice with an invalid tag. Normally this is used when there is no
   * tag to use to identify the choice. setChoice method must be invoked before the object is After
   * the change, if the encode() method is called, the value will always be encoded with the
   * object as is, without any modifications like IMPLICIT/EXPLICIT tagging. Instead of calling this
   * directly, if there is a chance that we may need to specify a tag value, TaggedASN1Type can be
   * used.
   * 
   * @param anASN1Type
   */
  public void setDefaultChoice(ASN1Type anASN1Type) {
    // -1 is the no-tag marker used for values encoded as they are.
    setChoice(new ASN1ChoiceValue(-1, anASN1Type));
  }

  /**
   * Sets the default choice. 
   * 
   * It sets the given value as the choice with an invalid tag. Normally this is used when there is no
   * tag to use to identify the choice. setChoice method must be invoked before the object is After
   * the change, if the encode() method is called, the value will always be encoded with the
   * object as is, without any modifications like IMPLICIT/EXPLICIT tagging. Instead of calling this
   * directly, if there is a chance that we may need to specify a tag value, TaggedASN1Object can be
   * used.
   * 
   * @param anASN1Object the value to be used as the new choice
   */
  public void setDefaultChoice(ASN1Object anASN1Object) {
    setChoice(new ASN1ChoiceValue(-1, anASN1Object));
  }

  /**
   * Sets the value of the choice object given an ASN1ChoiceObject
   * @param aChoice
   */
  protected void setChoice(ASN1ChoiceValue aChoice) {
    // Any earlier choice is replaced, and null is accepted.
    choice = aChoice;
  }

  /**
   * Provides the ASN.1 representation of the CHOICE
   * 
   * @return a unencoded ASN.1 representation of this choice that is to say, the ASN.1 object encapsulated by the choice that does not know of the choice value itself.
   */
  public ASN1Object toASN1Object() throws CodingException {
    // Encoding is delegated to the map, which receives the choice even when none has been set.
    return choiceMap.encode(choice);
  }

  // Protected members
  protected ASN1ChoiceValue choice;
  protected ASN1ChoiceMap choiceMap;
}
