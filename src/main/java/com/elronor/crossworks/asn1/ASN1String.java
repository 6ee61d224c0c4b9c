package com.elronor.crossworks.asn1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * <p>The base class for ASN.1 String types, which can respond to the
 * methods {@link #getValue()} and {@link #setValue(Object)}</p>
 * <p>This is an abstract class that simply encapsulates a byte[] value,
 * and provides conversion to and from <code>getValue()</code> and
 * <code>setValue()</code> using String as the value type.</p>
 * <p>Concrete subclasses must override the {@link #getAsnType} method.
 */
public abstract class ASN1String extends ASN1Object {

  protected byte[] value;

  public ASN1String() {
  }

  public ASN1String(String value) {
    this();
    // Gives null if the charset is unsupported, see stringToByteArray.
    this.value = stringToByteArray(value);
  }

  protected String byteArrayToString(byte[] value) {
    try {
      // A conversion failure gives null rather than an exception.
      return new String(value, getCharacterEncoding());
    }
    catch (UnsupportedEncodingException ex) {
      return null;
    }
  }

  protected byte[] stringToByteArray(String value) {
    try {
      return value.getBytes(getCharacterEncoding());
    }
    catch (UnsupportedEncodingException ex) {
      return null;
    }
  }

  /**
   * GetValue as a String
   * @return Value as String
   */
  protected String valueAsString() {
    return byteArrayToString(this.value);
  }

  /**
   * GetValue as Byte Array
   * @return Value as Byte Array
   */
  protected byte[] valueAsByteArray() {
    // Returns the internal array itself, so changes to it change this value.
    return this.value;
  }

  /**
   * <p>Returns the name of the character encoding used to encode the ASN.1
   * string type.</p>
   * <p>The default character encoding is
   * <code>ISO-8859-1</code></p>
   * <p>Subclasses may override this method to specify a different character
   * encoding.</p>
   * @return name of the character encoding.
   */
  protected String getCharacterEncoding() {
    // ISO-8859-1 maps each byte to exactly one char, so any byte array round-trips through a
    // String unchanged.
    return "ISO-8859-1";
  }

  /**
   * <p>Returns the value of the <code>ASN1String</code> in an String object.</p>
   * @see #setValue(Object)
   */
  public Object getValue() {
    return valueAsString();
  }

  /**
   * <p>Sets the value of the ASN.1 string type to the value of the
   * <code>String</code> object.</p>
   * <p>An {@link IllegalArgumentException} will be thrown if the value
   * is not a <code>String</code>.
   * @see #getValue()
   */
  public void setValue(Object value) {

     checkValue(value, String.class);

     this.value = stringToByteArray((String)value);
  }
 
  /**
   * <p>Sets the value of the ASN.1 string type to the value of the input
   * byte array.</p>
   * @param value value of the ASN.1 string as a byte array.
   */
  public void setValue(byte[] value) {

    // Stores the reference, so later changes to the caller's array change this value.
    this.value = value;
  }

  /**
   * <p>Encodes this <code>ASN1String</code> to the OutputStream</p>
   * @param os the output stream.
   * @throws IOException if something bad happens.
   */
  protected void encode(OutputStream os) throws IOException {
    // strings are encoded in the form that they were parsed in.
    os.write(this.value);
  }

  /**
   * <p>decodes the byte[] from the <code>InputStream</code></p>
   * <p>The stream passed in should be at the appropriate point just past the
   * ASN.1 tag and length values encoded in the stream.</p>
   * @param tag the tag at the beginning of this object.
   * @param valueLen the length of this object
   * @param decodeIn input stream from which to decode this object
   * @throws IOException if there was a read error
   */
  protected void decode(int tag, int valueLen, DerDecodeInputStream decodeIn) 
    throws IOException {

    // This also rejects -1, the indefinite length, for strings.
    if (valueLen < 0) {
      throw new IOException("Invalid length for ASN.1 "+getTypeName()+
        ": "+valueLen);
    }

    // A zero length gives an empty array.
    byte[] buffer = readContents(valueLen, decodeIn);
    
    int nread = buffer.length;
 
    // A stream that ends before valueLen bytes gives a shorter buffer, which is rejected here.
    if (nread != valueLen) {
      throw new IOException("Short read of ASN.1 "+getTypeName()+
        "; expected "+valueLen+" bytes, got "+nread);
    }
    
    this.value = buffer;
  }

  /**
   * Reads up to <code>length</code> bytes from the stream, growing the
   * result only as data actually arrives.
   */
  private static byte[] readContents(int length, InputStream in)
    throws IOException {
    // The buffer grows only as bytes arrive, so a huge declared length is not allocated up front;
    // 20000 is read as 8192, 8192 and 3616.
    int chunkSize = Math.min(length, 8192);
    ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
    byte[] chunk = new byte[chunkSize];
    int remaining = length;
    int ret;
    while (remaining > 0 &&
      (ret = in.read(chunk, 0, Math.min(chunk.length, remaining))) > 0) {
      out.write(chunk, 0, ret);
      remaining -= ret;
    }
    return out.toByteArray();
  }

  /**
   * @see com.elronor.crossworks.asn1.ASN1Object#toString()
   */
  public String toString() {
    return "\""+valueAsString()+"\"";
  }

  /**
   * @see Object#equals(Object)
   */
  public boolean equals(Object thatObj) {
    // Equal only for the same concrete class and the same bytes; the character encoding is not
    // consulted.
    return (thatObj != null && getClass().equals(thatObj.getClass()) &&
      Arrays.equals(this.value, ((ASN1String)thatObj).value));   
  }

  /**
   * Returns the length of the encoding of this <code>ASN1Object</code>.
   * 
   * @return the length
   */
  protected int encodedLength() {
    // Counts the contents octets only.
    return value.length;
  }

}
