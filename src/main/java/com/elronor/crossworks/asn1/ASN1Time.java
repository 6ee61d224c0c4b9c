package com.elronor.crossworks.asn1;

import com.dalrolia.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 
 * <p>The <code>ASN1Time</code> type is the base implementation of
 * {@link com.elronor.crossworks.asn1.UTCTime UTCTime} and 
 * {@link com.elronor.crossworks.asn1.GeneralizedTime GeneralizedTime}.</p>
 *
 * <p>This base object encodes and decodes {@link ASN1Time} as Strings.</p>
 * 
 */
public abstract class ASN1Time extends ASN1Object {

  String _value;

  /**
   * Construct new <code>ASN1Time</code> with a String value.
   */
  public ASN1Time(String value) {
    this();
    _value = value;
  }

  /**
   * Create an ASN.1 time object with the given implicit tagging.
   */
  public ASN1Time(String value, boolean implicitlyTagged) {
    this(value);
    setImplicitlyTagged(implicitlyTagged);
  }

  /**
   * Copy constructor for Time ASNObject
   */
  public ASN1Time(ASN1Object asnTime) {
    // getValue must return a String, as another ASN1Time does, or the cast throws
    // ClassCastException.
    this((String)asnTime.getValue());
  }

  /**
   * Obtain the String value of this object.
   */
  public Object getValue() { return _value;  }

  /**
   * Set the String value for this time.
   */
  public void setValue(Object value) {
    checkValue(value, String.class);

    _value = (String)value;
  }

  /**
   * Encode this Time into binary ASN.1 representation, using the String
   * value composed of formatted timestamp
   */
  protected void encode(OutputStream os) throws IOException {
    // Writes the contents octets only; the tag and length are not written here.
    os.write(_value.getBytes(StringUtil.getEncodingName()));
  }

  /**
   * Decode this Time from its binary ASN.1 representation
   */
  protected void decode(int tag, int len, DerDecodeInputStream is) throws IOException {
    // This also rejects -1, the indefinite length.
    if (len < 0) {
      throw new IOException("Invalid length for ASN.1 "+getTypeName()+
        ": "+len);
    }
    // Same chunked reading as in ASN1String, so memory grows with the arriving data, at most 8192
    // bytes per read.
    byte[] val = readContents(len, is);
    if (val.length < len) {
      throw new IOException("Unexpected end of data for ASN.1 "+getTypeName()+
        ": expected "+len+" bytes, got "+val.length);
    }
    _value = new String(val, StringUtil.getEncodingName());
  }

  /**
   * Reads up to <code>length</code> bytes from the stream, growing the
   * result only as data actually arrives.
   */
  private static byte[] readContents(int length, InputStream in)
    throws IOException {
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
   * Return a String representation of this time
   */
  public String toString() {
    return getTypeName()+": "+_value;
  }

  /**
   *
   * @see Object#equals(Object)
   */
  public boolean equals(Object thatObj) {
    return ((this == thatObj) ||
        (thatObj != null && getClass().equals(thatObj.getClass()) &&
        _value.equals(((ASN1Time)thatObj)._value)));
  }

  public ASN1Time()
  {
  }
  
  /**
   * Returns the length of the encoding of this <code>ASN1Object</code>.
   */
  protected int encodedLength() {
    // Counts characters, which equals the encoded byte count only while each character encodes to
    // one byte.
    return _value.length();
  }

}
