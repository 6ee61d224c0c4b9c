package com.elronor.crossworks.asn1;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Encodes ASN1Objects to DER (BER with indefinite length where an object asks for it) and
 * decodes BER/DER encodings to ASN1Objects.
 */
public final class DerCoder {

  private DerCoder() {
  }

  /**
   * Returns the encoding of the given object: identifier, length and contents octets.
   */
  public static byte[] encode(ASN1Object obj) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      encode(obj, out);
    } catch (IOException e) {
      // Only a streamed OCTET STRING value can fail here.
      throw new IllegalStateException("Unable to encode " + obj.getTypeName() + ": " + e.getMessage(), e);
    }
    return out.toByteArray();
  }

  /**
   * Writes the encoding of the given object to the stream. An implicitly tagged object that is
   * not itself a tagged wrapper writes its contents octets only: its tag comes from the
   * enclosing context.
   */
  public static void encode(ASN1Object obj, OutputStream os) throws IOException {
    obj.notifyListeners();
    boolean tagged = obj instanceof ContextSpecific;
    if (obj.isImplicitlyTagged() && !tagged) {
      obj.encode(os);
      return;
    }
    int tagClass = tagged ? ((ContextSpecific) obj).getTagClass() : ASN.CLASS_UNIVERSAL;
    boolean constructed = obj.isConstructed();
    encodeIdentifier(tagClass | (constructed ? ASN.ENCODING_CONSTRUCTED : 0), obj.getTag(), os);
    if (constructed && obj.isIndefiniteLength()) {
      os.write(ASN.LENGTH_INDEFINITE);
      obj.encode(os);
      os.write(0);
      os.write(0);
      return;
    }
    ByteArrayOutputStream contents = new ByteArrayOutputStream();
    obj.encode(contents);
    encodeLength(contents.size(), os);
    contents.writeTo(os);
  }

  /**
   * Writes a one-octet identifier; the given tag holds class, form and number (below 31).
   */
  public static void encodeTag(int tag, OutputStream os) throws IOException {
    os.write(tag & 0xFF);
  }

  static void encodeIdentifier(int classAndForm, int number, OutputStream os) throws IOException {
    if (number < ASN.HIGH_TAG_FORM) {
      os.write((classAndForm | number) & 0xFF);
      return;
    }
    os.write((classAndForm | ASN.HIGH_TAG_FORM) & 0xFF);
    int shift = 28;
    while (shift > 0 && (number >>> shift) == 0) shift -= 7;
    for (; shift > 0; shift -= 7) os.write(0x80 | ((number >>> shift) & 0x7F));
    os.write(number & 0x7F);
  }

  /**
   * Writes a definite length in short or long form.
   */
  public static void encodeLength(int length, OutputStream os) throws IOException {
    if (length < 0) {
      throw new IOException("Invalid ASN.1 length " + length);
    }
    if (length <= ASN.LENGTH_SHORT_MAX) {
      os.write(length);
      return;
    }
    int count = 0;
    for (int l = length; l != 0; l >>>= 8) count++;
    os.write(ASN.LENGTH_LONG_BIT | count);
    for (int i = count - 1; i >= 0; i--) os.write((length >>> (8 * i)) & 0xFF);
  }

  /**
   * Reads the length octets.
   * @return the length, or -1 for the indefinite form
   */
  public static int decodeLength(InputStream is) throws IOException {
    int first = is.read();
    if (first < 0) {
      throw new IOException("DER decode: EOF while reading length");
    }
    if (first == ASN.LENGTH_INDEFINITE) {
      return ASN.INDEFINITE_LENGTH;
    }
    if ((first & ASN.LENGTH_LONG_BIT) == 0) {
      return first;
    }
    int count = first & ASN.LENGTH_LONG_MASK;
    if (count > 4) {
      throw new IOException("DER decode: length of " + count + " octets is not supported");
    }
    int length = 0;
    for (int i = 0; i < count; i++) {
      int b = is.read();
      if (b < 0) {
        throw new IOException("DER decode: EOF while reading length");
      }
      length = (length << 8) | b;
    }
    if (length < 0) {
      throw new IOException("DER decode: invalid length");
    }
    return length;
  }

  /**
   * Decodes one object from the encoding.
   */
  public static ASN1Object decode(byte[] encoding) throws CodingException {
    if (encoding == null) {
      throw new CodingException("DER decode: no data");
    }
    return decode(new ByteArrayInputStream(encoding));
  }

  /**
   * Decodes the next object from the stream.
   */
  public static ASN1Object decode(InputStream is) throws CodingException {
    DerDecodeInputStream decodeStream = (is instanceof DerDecodeInputStream)
      ? (DerDecodeInputStream) is : new DerDecodeInputStream(is);
    try {
      return decodeInternal(decodeStream, new int[1]);
    } catch (IOException e) {
      throw new CodingException("DER decode: " + e.getMessage(), e);
    }
  }

  /**
   * Decodes the next object from the stream and reports in consumed[0] how many octets it took,
   * identifier and length octets included.
   */
  static ASN1Object decodeInternal(DerDecodeInputStream is, int[] consumed)
    throws CodingException, IOException {
    long start = is.getPosition();
    int identifier = is.read();
    if (identifier < 0) {
      throw new CodingException("DER decode: unexpected end of data");
    }
    int number = identifier & ASN.MASK_TAG;
    if (number == ASN.HIGH_TAG_FORM) {
      number = 0;
      int b;
      do {
        b = is.read();
        if (b < 0) {
          throw new CodingException("DER decode: EOF in high-tag-number form");
        }
        number = (number << 7) | (b & 0x7F);
      } while ((b & 0x80) != 0);
    }
    int length = decodeLength(is);
    int tagClass = identifier & ASN.MASK_CLASS;
    ASN1Object obj;
    if (tagClass == ASN.CLASS_UNIVERSAL) {
      obj = new ASN(number).create();
    } else {
      ContextSpecific tagged = tagClass == ASN.CLASS_CONTEXT_SPECIFIC ? new ContextSpecific()
        : tagClass == ASN.CLASS_APPLICATION ? (ContextSpecific) new ClassApplication()
        : new ClassPrivate();
      tagged._tagNumber = number;
      obj = tagged;
    }
    obj.setConstructed((identifier & ASN.ENCODING_CONSTRUCTED) != 0);
    if (length < 0 && !obj.isConstructed()) {
      throw new CodingException("DER decode: indefinite length for primitive " + obj.getTypeName());
    }
    obj.decode(identifier, length, is);
    consumed[0] = (int) (is.getPosition() - start);
    return obj;
  }
}
