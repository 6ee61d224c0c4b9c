package com.elronor.crossworks.asn1;

import com.elronor.crossworks.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Java representation of an ASN.1 BIT STRING object. The value is the array of octets that hold
 * the bits, most significant bit first; the last octet may have unused trailing bits.
 */
public class BIT_STRING extends ASN1BinaryString {

  /**
   * Count of unused bits in the last octet (0..7).
   */
  private int unusedBits;

  public BIT_STRING() {
    super();
  }

  public BIT_STRING(byte[] value) {
    this(value, 0);
  }

  public BIT_STRING(byte[] value, int unusedBits) {
    super(value);
    this.unusedBits = unusedBits;
  }

  /**
   * @param bits one entry for each bit, the first being the most significant bit of the first
   * octet
   */
  public BIT_STRING(boolean[] bits) {
    super(new byte[(bits.length + 7) / 8]);
    for (int i = 0; i < bits.length; i++) {
      if (bits[i]) value[i / 8] |= (byte) (0x80 >> (i % 8));
    }
    this.unusedBits = (8 - bits.length % 8) % 8;
  }

  public BIT_STRING(byte[] value, boolean implicitTag) {
    this(value);
    setImplicitlyTagged(implicitTag);
  }

  public ASN getAsnType() {
    return ASN.BIT_STRING;
  }

  public void setValue(Object newValue) {
    super.setValue(newValue);
    unusedBits = 0;
  }

  /**
   * @return the count of unused bits in the last octet.
   */
  public int bitsNotValid() {
    return unusedBits;
  }

  /**
   * @return one entry for each valid bit, bit 0 being the most significant bit of the first
   * octet.
   */
  public boolean[] toBooleanArray() {
    if (value == null) return new boolean[0];
    int count = Math.max(0, value.length * 8 - unusedBits);
    boolean[] bits = new boolean[count];
    for (int i = 0; i < count; i++) {
      bits[i] = (value[i / 8] & (0x80 >> (i % 8))) != 0;
    }
    return bits;
  }

  protected void encode(OutputStream os) throws IOException {
    os.write(value != null && value.length > 0 ? unusedBits : 0);
    if (value != null) os.write(value);
  }

  protected void decode(int tag, int length, DerDecodeInputStream is)
    throws CodingException, IOException {
    if ((tag & ASN.ENCODING_CONSTRUCTED) != 0) {
      // Constructed form: the segments are BIT STRINGs whose octets are joined.
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      int[] consumed = new int[1];
      if (length < 0) {
        int ch;
        while ((ch = is.read()) != 0) {
          if (ch < 0) throw new CodingException("DER decode: EOF in BIT STRING");
          is.unread(ch);
          readSegment(is, out, consumed);
        }
        if (is.read() != 0) {
          throw new CodingException("DER decode: infinite length second byte not 0!");
        }
      } else {
        for (int len = 0; len < length; len += consumed[0]) {
          readSegment(is, out, consumed);
        }
      }
      value = out.toByteArray();
      setConstructed(false);
      return;
    }
    if (length < 1) {
      throw new CodingException("Invalid length for ASN.1 BIT STRING: " + length);
    }
    byte[] data = new byte[length];
    if (fillBuffer(data, is) != length) {
      throw new IOException("Short read of ASN.1 BIT STRING; expected " + length + " bytes");
    }
    unusedBits = data[0] & 0x07;
    value = new byte[length - 1];
    System.arraycopy(data, 1, value, 0, value.length);
  }

  private void readSegment(DerDecodeInputStream is, ByteArrayOutputStream out, int[] consumed)
    throws CodingException, IOException {
    BIT_STRING part = (BIT_STRING) DerCoder.decodeInternal(is, consumed);
    out.write(part.value);
    unusedBits = part.unusedBits;
  }

  protected int encodedLength() {
    return value == null ? 1 : value.length + 1;
  }

  public String toString() {
    if (value == null) return "No BIT STRING value";
    return value.length + " bytes (" + unusedBits + " unused bits): "
      + Util.toString(value, 0, Math.min(value.length, 50));
  }

  public boolean equals(Object obj) {
    return this == obj || obj instanceof BIT_STRING
      && unusedBits == ((BIT_STRING) obj).unusedBits
      && Arrays.equals(value, ((BIT_STRING) obj).value);
  }

  public int hashCode() {
    return value == null ? 0 : Arrays.hashCode(value);
  }
}
