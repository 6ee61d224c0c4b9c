/*
 * Holds one ASN.1 BOOLEAN as a primitive boolean, which getValue wraps as a Boolean and setValue
 * unwraps. encode writes a single contents octet and decode reads exactly one, so encodedLength is
 * fixed at 1.
 */
package com.elronor.crossworks.asn1;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Java representation of an ASN.1 BOOLEAN object; the value is a java.lang.Boolean.
 */
public class BOOLEAN extends ASN1Object {

  private boolean value;

  public BOOLEAN() {
    super();
  }

  public BOOLEAN(boolean value) {
    this();
    this.value = value;
  }

  public BOOLEAN(boolean value, boolean implicitTag) {
    this(value);
    setImplicitlyTagged(implicitTag);
  }

  public ASN getAsnType() {
    return ASN.BOOLEAN;
  }

  public Object getValue() {
    return Boolean.valueOf(value);
  }

  public void setValue(Object object) {
    checkValue(object, Boolean.class);
    value = ((Boolean) object).booleanValue();
  }

  protected void encode(OutputStream os) throws IOException {
    // DER encodes TRUE as 0xFF.
    os.write(value ? 0xFF : 0x00);
  }

  protected void decode(int tag, int length, DerDecodeInputStream is) throws CodingException, IOException {
    // A BOOLEAN has exactly one contents octet, so a length of 0 or 2 is refused before anything
    // is read from the stream.
    if (length != 1) {
      throw new CodingException("Invalid length for ASN.1 BOOLEAN: " + length);
    }
    int b = is.read();
    if (b < 0) {
      throw new IOException("Short read of ASN.1 BOOLEAN");
    }
    // Any nonzero octet reads as true, so 0x01 decodes as TRUE, though encode writes it back as
    // 0xFF.
    value = b != 0;
  }

  protected int encodedLength() {
    return 1;
  }

  public String toString() {
    return super.toString() + value;
  }

  public boolean equals(Object obj) {
    return this == obj || obj instanceof BOOLEAN && ((BOOLEAN) obj).value == value;
  }

  public int hashCode() {
    return value ? 1 : 0;
  }
}
