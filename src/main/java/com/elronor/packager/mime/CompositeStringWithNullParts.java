package com.elronor.packager.mime;

/**
 * A CompositeString in which null values represent a part that is not used.  
 * @see CompositeString for details about what composite strings are and how they 
 * are used in this class.
 *
 */
public class CompositeStringWithNullParts extends CompositeString {
  public CompositeStringWithNullParts(int partCount, char separator){
    super(partCount, separator);
  }

  public CompositeStringWithNullParts(int partCount, char separator,
                                                    boolean allowOverflow){
    super(partCount, separator, allowOverflow);
  }

  /**
   * Returns the value each time initialize() needs to set a part value.
   *
   * @return null string to set as the initial value for a part.
   */
  public String getInitialPartValue() {
    // Because the base constructor calls initialize, this override makes every part start as null.
    return null;
  }

  /**
   * Returns the part at <code>index</code>.
   * This implementation differs from the parent class in that it returns
   * null (as opposed to an empty string) if the assigned part is empty.
   *
   * @param index     index of part to return (starting with 0).
   * @return the part at <code>index</code>.
   */
  public String getPart(int index){
    String part = parts[index];
    // Empty and null read the same, so parsing "//" stores "" but getPart returns null.
    if ( part != null && part.length() == 0 ) part = null;
    return part;
  }

  /**
   * Returns true if this part value is acceptable. Null or any string that
   * does not include this object's separator is valid.
   *
   * @param value value to be set for the part 
   */
  protected boolean isValidPart(String value){
    // Unlike the base class, null and "" are both accepted; only the separator is rejected.
    return value == null || value.indexOf(separator) < 0;
 }

  /**
   * Returns a String representation of the composite string.
   *
   * @return a String representation of the value.
   */
  public String toString(){
    // If every part is unused, the result is "" rather than bare separators. For example, 2 null
    // parts give "" instead of "///".
    for ( int i = 0; i < getPartCount(); i++ )
     if ( getPart(i) != null ) return super.toString();
    return "";
  }
}
