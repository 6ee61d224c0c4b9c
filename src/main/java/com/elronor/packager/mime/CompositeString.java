package com.elronor.packager.mime;

import javax.mail.internet.ParseException;

/**
 * A CompositeString consists of a fixed number of parts, each preceded and
 * followed by a separator character. The number of parts is set in the
 * constructor. After construction, the default values for the composite are
 * set to "NA" for all parts, but can be set independently.
 */
public class CompositeString {
  /**
   * A value with separator '/' and 3 parts looks like "/a/b/c/": the string starts with a
   * separator and every part is followed by one.
   */
  protected char separator;
  protected boolean allowOverflow;
  protected String[] parts;

  /**
   * Creates a CompositeString with <code>partCount</code> parts separated by
   * <code>separator</code>. Sets all field values to "NA".
   *
   * @param separator     character to separate the composite into parts
   * @param partCount     number of parts to be assigned to this composite string 
   */
  public CompositeString(int partCount, char separator){
    this(partCount, separator, false);
  }

  /**
   * Creates a CompositeString with <code>partCount</code> parts separated by
   * <code>separator</code>. Sets all field values to "NA".
   *
   * @param separator     character to separate the composite into parts
   * @param partCount     number of parts to be assigned to this composite string 
   * @param allowOverflow whether extra parts beyond those indicated by <code>partCount</code> 
   *                      are allowed but ignored. If this is false and there are extra parts,
   *                      a ParseException is thrown.
   */
  public CompositeString(final int partCount, final char separator,
                         final boolean allowOverflow) {
    this.allowOverflow = allowOverflow;
    this.separator = separator;
    // A negative partCount throws NegativeArraySizeException. With 0 parts, toString gives just
    // the separator.
    this.parts = new String[partCount];
    // initialize calls methods that subclasses may override. Those overrides run before the
    // subclass constructor body, so they must not rely on subclass fields.
    initialize();
  }

 /**
  * Returns the value each time initialize() needs to set a part value. Default is 
  * "NA", but subclass could override this to use null or something else.
  *
  * @return the string to set as the initial value for a part.
  */
  public String getInitialPartValue() {
    // With the default isValidPart, a separator of 'N' or 'A' makes "NA" invalid, and the
    // constructor throws.
    return "NA";
  }

  /**
   * Returns the part at <code>index</code>.
   *
   * @param index     index of part to return (starting with 0).
   * @return the part at <code>index</code>.
   */
  public String getPart(int index){
   // An index outside 0..partCount-1 throws ArrayIndexOutOfBoundsException.
   return parts[index];
  }

  /**
   * Returns the number of parts assigned to this composite.
   *
   * @return number of parts for this composite string
   */
  protected int getPartCount(){
    return parts.length;
  }

  /**
   * Initializes the parts array using the value returned from getInitialPartValue().
   */
  protected void initialize() {
    final int partCount = getPartCount();
    for ( int i = 0; i < partCount; i++ )
      setPart(i, getInitialPartValue());
  }

  /**
   * Returns true if this part value is acceptable. Default is that it's not 
   * empty and does not include a separator.
   *
   * @param value value to be set for the part 
   */
  protected boolean isValidPart(String value) {
    // null, "" and any value containing the separator are rejected, so an empty part such as the
    // middle of "/a//c/" fails here.
    return value != null && value.length() > 0 &&
      value.indexOf(separator) < 0;
  }

  /**
   * Parse and internalize the composite string represented by <code>string</code>.
   *
   * @param  string  the String to parse.
   * @throws ParseException   if a parse error occurs.
   * @throws IllegalArgumentException if the string is null or a part is not valid
   */
  protected void parseComposite(String string)
    throws ParseException, IllegalArgumentException
  {
    if ( string == null ) {
      throw new IllegalArgumentException("Invalid composite string: null");
    }
    
    // This check also rejects null-free inputs that are empty, since indexOf then returns -1.
    if ( string.indexOf(separator) != 0 ) {
      throw new ParseException("Invalid composite string: no initial separator");
    }

    final int length = string.length();
    int i = 0;
    int next;
    int beginIndex = 1;
    final int partCount = getPartCount();
    // Parts go into a local array, so a malformed string changes nothing until the whole string
    // has been split.
    final String[] parts = new String[partCount];
    // Example: "/a/b/c/" with 3 parts finds separators at 2, 4 and 6 and yields "a", "b" and "c".
    // beginIndex ends at 7, which equals the length.
    while ( i < partCount && beginIndex < length ) {
      next = string.indexOf(separator, beginIndex);
      if ( next < 0 ) {
        // For example, "/a/b/c" with 3 parts has no separator after "c".
        throw new ParseException("Invalid composite string: no terminator for part "
                                 + i);
      }
      // find the part value
      parts[i++] = string.substring(beginIndex, next);
      beginIndex = next + 1;
    }

    // For example, "/a/b/" with 3 parts stops when beginIndex reaches the end after two parts.
    if ( i < partCount ) {
      throw new ParseException("Invalid composite string: not enough parts");
    }

    // For example, "/a/b/c/d/" leaves beginIndex at 7 of 9. With allowOverflow, the rest is
    // ignored even if it has no closing separator.
    if ( beginIndex < length && ! allowOverflow ) {
      throw new ParseException("Invalid composite string: too many parts");
    }
    
    // If we make it here we have a well-formed composite string.
    // Validate the parts and, if it passes validation, load them up.
    for ( i = 0; i < partCount; i++ )
      setPart(i, parts[i]);
  }

  /**
   * Parse and internalize the composite string represented by <code>string</code>.
   *
   * @param  string  the String to parse.
   * @throws ParseException   if a parse error occurs.
   */
  public void setComposite(String string)
    throws IllegalArgumentException, ParseException
  {
    // Parts are reset first. After a ParseException they hold initial values rather than the
    // earlier composite. If a part fails validation, the parts before it are already set.
    initialize();
    parseComposite(string);
  }
 
  /**
   * Sets a CompositeString's part to value. 
   *
   * @param index index of part to set (starting with 0)
   * @param value value to set to specified part 
   * @throws IllegalArgumentException if the value is not valid as defined by isValidPart()
   */
  public void setPart(int index, String value)
   throws IllegalArgumentException {

    if (isValidPart(value)) {
      parts[index] = value;
    } else {
      throw new IllegalArgumentException("Bad composite string part: \"" +
                                         value + "\"");
    }
  }

  /**
   * Returns a String representation of the composite string.
   *
   * @return a String representation of the value.
   */
  public String toString()
  {
    final StringBuffer sb = new StringBuffer();
    String part = null;

    sb.append(separator);

    for ( int i = 0; i < getPartCount(); i++ ) {
     part = getPart(i);
     // A null part, possible only in subclasses, is written as nothing between two separators.
     if ( part != null ) sb.append(part);
     sb.append(separator);
    }

    return sb.toString();
  }
}
