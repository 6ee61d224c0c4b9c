package com.elronor.crossworks.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

/**
 * <p>ASN1InputStream extends the DerDecodeInputStream to provide an interface
 * that can be used to read from stream containing any valid ASN.1
 * encoding.  It provides facilities to read objects and values without 
 * needing to manually code logic to handle tagging, length detection, and
 * lookahead.</p>
 */
public class ASN1InputStream extends DerDecodeInputStream {
  /**
   * The maximum size of a buffer we need for an unread TLV.
   */
  static final int MAX_PUSHBACK_LENGTH = 32;

  /**
   * Whether we have come to the end of our stream, or further than the end.
   */
  protected boolean eof = false;

  /**
   * Creates an ASN1InputStream from the inputstream.
   * @param in
   */
  public ASN1InputStream(InputStream in) {
    // Every unread in this class goes into this pushback buffer, so at most 32 octets can be
    // pushed back before reads consume them again.
    super(in, MAX_PUSHBACK_LENGTH);
  }

  /**
   * Overrides close so that it has no effect; the underlying stream
   * is left open.
   *
   * @throws IOException
   */
  public void close() throws IOException {

  }

  /**
   * <p>Returns <code>true</code> if the next object in the stream is of
   * UNIVERSAL class, <code>false</code> otherwise.  This method does not
   * advance the stream.</p>
   * @return <code>true</code> if the next object in the stream is of
   * UNIVERSAL class, <code>false</code> otherwise.
   * @throws IOException if an error occurs while reading the stream or the
   * object in the stream does not confirm to the encoding rules.
   */
  public boolean isNextUniversal() throws IOException {
    
    // Bits 8 and 7 of the identifier octet hold the class (00 universal, 01 application, 10
    // context-specific, 11 private); passing true leaves the octet in the stream.
    int tag = readIdentifierOctet(true);

    // Universal means both class bits are clear, e.g. 0x30 for a SEQUENCE.
    return ((tag & 0xC0) == 0);
  }   

  /**
   * <p>Returns <code>true</code> if the next object in the stream is of
   * APPLICATION class, <code>false</code> otherwise.  This method does not
   * advance the stream.</p>
   * @return <code>true</code> if the next object in the stream is of
   * APPLICATION class, <code>false</code> otherwise.
   * @throws IOException if an error occurs while reading the stream or the
   * object in the stream does not confirm to the encoding rules.
   */
  public boolean isNextApplication() throws IOException {
    
    int tag = readIdentifierOctet(true);
    // 0x40 is class bits 01, so 0x61 is APPLICATION [1] in constructed form.
    return ((tag & 0xC0) == 0x40);
  }   

  /**
   * <p>Returns <code>true</code> if the next object in the stream is of
   * Context-Specific class, <code>false</code> otherwise.  This method does not
   * advance the stream.</p>
   * @return <code>true</code> if the next object in the stream is of
   * Context-Specific class, <code>false</code> otherwise.
   * @throws IOException if an error occurs while reading the stream or the
   * object in the stream does not confirm to the encoding rules.
   */
  public boolean isNextContextSpecific() throws IOException {
    
    int tag = readIdentifierOctet(true);
    // 0x80 is class bits 10, so 0xA0 is context-specific [0] in constructed form.
    return ((tag & 0xC0) == 0x80);
  }


  /**
   * <p>Returns <code>true</code> if the next object in the stream is of
   * PRIVATE class, <code>false</code> otherwise.  This method does not
   * advance the stream.</p>
   * @return <code>true</code> if the next object in the stream is of
   * PRIVATE class, <code>false</code> otherwise.
   * @throws IOException if an error occurs while reading the stream or the
   * object in the stream does not confirm to the encoding rules.
   */
  public boolean isNextPrivate() throws IOException {
    
    int tag = readIdentifierOctet(true);
    // Both class bits are set, e.g. 0xC2 is PRIVATE [2] in primitive form.
    return ((tag & 0xC0) == 0xC0);
  }   

  /**
   * <p>Returns <code>true</code> if the next object in the stream in
   * CONSTRUCTED, <code>false</code> otherwise.  This method does not
   * advance the stream.</p>
   * @return <code>true</code> if the next object in the stream in
   * CONSTRUCTED, <code>false</code> otherwise.
   * @throws IOException if an error occurs while reading the stream or the
   * object in the stream does not confirm to the encoding rules.
   */
  public boolean isNextConstructed() throws IOException {
    
    int tag = readIdentifierOctet(true);
    // Bit 6 (0x20) marks the constructed form, so 0x30 is constructed and 0x04 is primitive.
    return ((tag & 0x20) == 0x20);
  }   

  /**
   * Returns the tag number of the next object, but does not advance.
   * @return the next tag, or -1.
   * @throws IOException
   */
  public int nextTag() throws IOException {
    // Only the tag number is returned and the class and constructed bits are dropped, so [0] and
    // UNIVERSAL 0 give the same value.
    return readTag(true);
  }

  /**
   * <p>Returns <code>true</code> if the next object in the stream is 
   * encoded to represent the <code>type</code>.</p>
   * @return <code>true</code> if the next object in the stream is 
   * encoded to represent the <code>type</code>.
   * @param type the ASN type to check with.
   * @throws IOException if an error occurs reading the underlying stream or
   * the object in the stream does not conform to the encoding rules.
   */
  public boolean isNextA(ASN type) throws IOException {

    int tag = nextTag();
    // The ASN is built from the bare tag number, so the class and constructed bits take no part in
    // this comparison.
    ASN asnTag = new ASN(tag, "ASN1InputStream tag: "+tag);
    return asnTag.equals(type);
  }
  
  /**
   * <p>Returns <code>true</code> if the next object in the stream 
   * represents the <code>type</code>.  This method can be used to verify
   * that the next object in the stream represents a type.</p>
   * <p>The method assumes that the stream points to a valid ASN.1 encoded
   * object.</p>
   * @return <code>true</code> if the next object in the stream represents
   * the <code>type</code>, <code>false</code> otherwise.
   * @param type ASN type to check with.
   * @throws IOException if an error occurs while reading the underlying
   * stream.
   * @see ASN
   * @see #getSequenceStream
   * @see #getSetStream
   * @see #getOctetStringStream
   * @see #getConstructedStream
   */
  public boolean isA(ASN type) throws IOException {
    
    // Unlike isNextA, this consumes the identifier octets even when the answer is false, which
    // leaves the stream at the length octets.
    int tag = readTag();
    ASN asnTag = new ASN(tag, "ASN1InputStream tag: "+tag); 
    return asnTag.equals(type);
  }

  /**
   * <p>Returns the next <code>ASN1Object</code> in the stream if it is
   * encoded as the given ASN type.</p>
   * <p>Returns <code>null</code> if the end of the stream was reached.</p>
   * @return An <code>ASN1Object</code>, <code>null</code> at the end of
   * the stream.
   * @param type - type of object to return from the stream
   * @throws IOException if the next object is not encoded as the
   * <code>type</code>, or an I/O error occurs.
   * @throws CodingException
   */
  public ASN1Object readASN1Object(ASN type) throws IOException,
  CodingException {

    // Consumes the identifier; on a mismatch it is not pushed back, so the caller cannot retry at
    // this object.
    int tag = readTag();
    // -1 comes both at the true end of the stream and at a 00 00 end-of-contents pair inside an
    // indefinite-length value.
    if (tag == -1) {
      return null;
    }

    ASN asn = new ASN(tag);
    if (asn.equals(type)) {
      ASN1Object value = type.create();
      // Arguments are evaluated left to right, so the length octets are consumed here before
      // decode starts reading the contents.
      value.decode(asn.getTag(), readLength(),
          this);
      return value;
    } else {
      throw new IOException("Expected ASN.1 "+
          type.getName()+" instead read "+asn.getTag());
    }
  }

  /**
   * <p>If the next object in the stream can be decoded as an ASN.1
   * <code>INTEGER</code> then this method returns the value of the 
   * <code>INTEGER</code>.</p>
   * <p>At the end of the stream the method returns <code>null</code>.</p>
   * @return <code>INTEGER</code> value from the stream, <code>null</code>
   * at the end of the stream.
   * @throws IOException if an I/O error occurs or the next object is not
   * an <code>INTEGER</code>.
   * @throws CodingException if the stream does not confirm to the 
   * standard encoding rules as defined in X.690.
   * @see #readASN1Object
   * @see java.math.BigInteger
   */
  public BigInteger readInteger() throws IOException, CodingException {

    // The cast assumes that ASN.INTEGER creates an INTEGER whose value is a BigInteger.
    INTEGER asnValue = (INTEGER) readASN1Object(ASN.INTEGER);
    return asnValue == null ? null : (BigInteger) asnValue.getValue();
  }

  /**
   * <p>Reads a value from the stream that was encoded as an <code>
   * OCTET STRING</code>.</p>
   * <p>At the end of the stream this method returns <code>null</code>.</p>
   * 
   * @return <code>OCTET STRING</code> byte array if the current position 
   *         of the stream contains a <code>OCTET STRING</code>. 
   *         <code>null</code> at the end of the stream.
   * @throws IOException if an I/O error occurs or the next object is not
   *         an <code>OCTET STRING</code>.
   * @throws CodingException if the stream does not confirm to the 
   * standard encoding rules defined in X.690
   * @see #getOctetStringStream
   */
  public byte[] readOctetString() throws IOException, CodingException {

    OCTET_STRING asnValue = (OCTET_STRING) readASN1Object(ASN.OCTET_STRING);
    return asnValue == null ? null : (byte[])asnValue.getValue();
  }

  /**
   * If the next object is a true OCTET_STRING, this will return a stream that
   * reads the bytes on the contents of the octet string. Otherwise, it must
   * be constructed from other OCTET_STRINGs, and the stream returned will
   * let you read through those. Either way, all you have to do is read the
   * bytes from the stream.
   * @return the InputStream on the OCTET_STRING
   * @throws IOException
   * @see #readOctetString()
   */

  public InputStream getOctetStringStream() throws IOException {

    // Both checks only peek, so the identifier is still unread when one of the branches below
    // consumes it.
    if (!isNextA(ASN.OCTET_STRING)) {
      throw new IOException("Unable to read OCTET_STRING!");
    }

    // A constructed OCTET STRING is a series of OCTET STRING segments, and the returned stream
    // reads their contents one after another.
    if (isNextConstructed()) {
      int tag = readTag();
      return new ASN1ConstructedInputStream(this, tag, readLength());
    } else {
      // Primitive form: skip the identifier and expose the contents octets, or an
      // indefinite-length stream if the length is -1.
      readTag();
      return getSubStream(readLength());
    }
  }

  /**
   * <p>Reads an Obect Identifier (OID) value from the stream that was encoded
   * as an <code>OBJECT_ID</code>.</p>
   * <p>At the end of the stream this method returns <code>null</code>.</p>
   * 
   * @return a {@link ObjectID} object if the current position 
   *         of the stream contains an <code>OBJECT_ID</code> value. 
   *         Returns <code>null</code> at the end of the stream.
   * @throws IOException if an I/O error occurs or the next object is not
   *         an <code>OBJECT_ID</code>.
   * @throws CodingException if the stream does not confirm to the 
   *         standard encoding rules defined in X.690.
   * 
   * @see com.elronor.crossworks.asn1.ObjectID
   * @see #readASN1Object
   */
  public ObjectID readOID() throws IOException, CodingException {

    return (ObjectID) readASN1Object(ASN.ObjectID);
  }

  /**
   * <p>Reads a <code>Sequence</code> object from the stream.</p>
   * <p>At the end of the stream this method returns <code>null</code>.</p>
   * @return SEQUENCE if the next object in the stream is 
   * an ASN.1 Sequence, <code>null</code> at the end of the stream.
   * @throws IOException
   * @throws CodingException
   * @see #readASN1Object
   */
  public SEQUENCE readSequence() throws IOException, CodingException {
    
    return (SEQUENCE) readASN1Object(ASN.SEQUENCE);
  }
  
  /**
   * <p>Reads a <code>SET</code> object from the stream.</p>
   * <p>At the end of the stream this method returns <code>null</code>.</p>
   * @return <code>SET</code> if the next object in the stream is 
   * an ASN.1 <code>SET</code>, <code>null</code> at the end of the stream.
   * @throws IOException
   * @throws CodingException
   * @see #readASN1Object
   */
  public SET readSet() throws IOException, CodingException {

    return (SET) readASN1Object(ASN.SET);
  }
  
  /**
   * <p>Returns a new <code>ASN1InputStream</code> for a DER encoded 
   * <code>SEQUENCE</code> structure in the stream. If the next object in
   * the stream is not an <code>SEQUENCE</code> then this method will
   * throw an <code>IOException</code>.</p>
   * <p>Objects in the <code>SEQUENCE</code> can be read using the 
   * input stream returned.</p>
   * @return <code>ASN1InputStream</code> for decoding the members of the 
   * sequence.
   * @throws IOException if an I/O error occurs or the next object in the 
   * stream is not a <code>SEQUENCE</code>.
   * @see #readASN1Object
   */
  public ASN1InputStream getSequenceStream() throws IOException {
    // isA has already consumed the identifier, so the next octets are the length.
    if (!isA(ASN.SEQUENCE)) {
      throw new IOException("Unable to read SEQUENCE!");
    }
    return getSubStream(readLength());
  }

  /**
   * Returns a stream for a SET object. This works just like getSequenceStream.
   * @throws IOException 
   */
  public ASN1InputStream getSetStream() throws IOException {
    // The identifier is consumed here, as in getSequenceStream.
    if (!isA(ASN.SET)) {
      throw new IOException("Unable to read SET!");
    }
    return getSubStream(readLength());
  }

  /**
   * <p>Returns an <code>ASN1InputStream</code> for the Constructed member of
   * the CMS parent object.</p>
   * <p>If the next object in the stream is not a constructed then this method
   * will throw an <code>IOException</code>.</p>
   * @return <code>ASN1InputStream</code> for the constructed object
   * @throws IOException if an I/O error occurs or the next object in the stream
   * is not a constructed.
   * @see #readASN1Object
   */
  public ASN1InputStream getConstructedStream() throws IOException {
    // This only peeks; the readTag below consumes the identifier that was just examined.
    if (!isNextConstructed()) {
      throw new IOException("Unable to read CONSTRUCTED!");
    }
    readTag(); // read it now that we know
    return getSubStream(readLength());
  }

  /**
   * <p>Reads the tag of the next context specific object and pushes back the
   * tag of the given type in its place. If the next object in the stream is
   * not Context Specific then this method will throw an IOException.</p>
   * @param type ASN representation of object to read.
   * @return the tag number read from the stream.
   * @throws IOException if an I/O error occurs or the next object in the stream
   * is not a context based attribute.
   * @see #readASN1Object
   */
  public int readContextSpecific(ASN type) throws IOException {
    // The replacement identifier is the given type's tag number with no class bits, so it reads
    // back as UNIVERSAL.
    int tag = type.getTag();
    if (!isNextContextSpecific()) {
      throw new IOException("Unable to read CONTEXT SPECIFIC!");
    }
    
    if (isNextConstructed()) {
      // Keep the constructed bit of the original; e.g. a constructed [0] read as a SEQUENCE (tag
      // 16) gets 16 | 0x20 = 0x30, the usual SEQUENCE identifier.
      tag |= 0x20;
    }
    
    // Read the tag and unread the given type's tag; this assumes
    // there is only one choice for this specific field of the sequence type
    int conSpecTag = readTag();
    // unread pushes a single octet, so the type's tag number must fit the low-tag form (below 31);
    // the length octets after it are left untouched.
    unread(tag);
    // Returns the context-specific number that was read, e.g. 0 for [0], so the caller can tell
    // which alternative it saw.
    return conSpecTag;
  }

  /**
   * <p>Returns an <code>ASN1InputStream</code> for the contex specific member of
   * the CMS parent object.</p>
   * <p>If the next object in the stream is not a context specific then this 
   * method will throw an <code>IOException</code>.</p>
   * @return <code>ASN1InputStream</code> for the context based attribute.
   * @throws IOException if an I/O error occurs or the next object in the stream
   * is not a context based attribute.
   * @see #readASN1Object
   */
  public ASN1InputStream getContextSpecificStream() throws IOException {
    if (!isNextContextSpecific()) {
      throw new IOException("Unable to read CONTEXT SPECIFIC!");
    }
    // The sub-stream covers only the contents of the tagged value, so an explicitly tagged inner
    // object is read from it as a full TLV.
    readTag(); // read it now that we know
    return getSubStream(readLength());
  }

  /**
   * <p>Reads the length from the current position in the stream.</p>
   *
   * @return length of the encoded structure at this position or -1 if the
   *         length is indefinined.
   * @throws IOException if an I/O error occurs while reading the underlying stream
   *                     or the object read from the stream does not confirm to
   *                     the standard DER encoding rules.
   */
  public int readLength() throws IOException {
    
    // Returns -1 for the indefinite form (length octet 0x80), which getSubStream turns into an
    // indefinite-length stream.
    return DerCoder.decodeLength(this);
  }

  /**
   * <p>Reads the tag number from the current position in the stream and
   * advances past it.</p>
   * @return the tag value of an ASN.1 object or -1 if EOF was reached.
   * @throws IOException if an I/O error occurs while reading the underlying
   *                     stream or the object does not confirm to the standard
   *                     encoding rules.
   */
  public int readTag() throws IOException {
    
    return readTag(false);
  }

  /**
   * <p>Returns a stream over the next <code>length</code> octets of this
   * stream, or an indefinite length stream if <code>length</code> is -1.</p>
   * @return An instance of <code>ASN1InputStream</code>
   */
  protected ASN1InputStream getSubStream(int length) {
    
    // -1 from readLength is the indefinite form, which has no count to bound the sub-stream.
    if(length == -1) {
      return new ASN1IndefiniteLengthInputStream(this);
    }
    else {
      // Bounded to exactly length octets of this stream.
      return (new ASN1DefiniteLengthInputStream(this, length));
    }
  }

  /**
   * <p>Reads the tag from the current position in the stream.</p>
   * <p>This tag is the actual encoded tag number from the identifier octet
   * and the stream is at the first length octet upon return.  If the
   * <code>pushback</code> parameter is <code>true</code> then this value is
   * unread and the stream is pointing to the identifier octet upon return.</p>
   * <p>The identifier octet contains the <code>class</code> and the
   * <code>tag value</code></p>
   * @return the tag value of an ASN.1 object or -1 if EOF was reached.
   * @param pushback - if set to <code>true</code>, push back the
   *                   read value and leave the stream at the identifier octet;
   *                   otherwise leave the stream pointing at the first length
   *                   octet.
   * @throws IOException if an I/O error occurs while reading the underlying
   *                     stream or the object does not confirm to the standard
   *                     encoding rules.
   * @see #readIdentifierOctet
   */
  protected int readTag(boolean pushback) throws IOException {

    int tag = 0;
    
    // read past any indefinite-length terminators
    int identifier = readIdentifierOctet(pushback);
    // -1 here means either the true end or an end-of-contents pair.
    if (identifier == -1) {
      return -1;
    } 
    
    // check if it is a high-tag-number form
    if ((identifier & 0x1f) == 0x1f) {
      // All five low bits set (0x1f) mean the number follows in base-128 octets, with the high bit
      // set on every octet but the last.
      try {
        int ch;
        // At most ten continuation octets fit; an eleventh overflows this array and, like an early
        // EOF, surfaces as the IOException from the catch below.
        byte[] b = new byte[10];
        int i = 0;
        if (pushback) {
          read();
        }
        do {
          ch = read();
          if (ch == -1) {
            throw new IOException("ASN1InputStream encountered EOF "
                                  + "while reading high-tag-number form");
          }
          b[i++] = (byte) ch;
          // Seven bits per octet, most significant first: 0x81 0x01 gives (1 << 7) | 1 = 129.
          tag = (tag << 7) | (ch & 0x7f);
        } while ((ch & 0x80) == 0x80);

        if (pushback) {
          this.unread(b, 0, i);
          this.unread(identifier);
        }
      }
      catch (Exception ex) {
        // Any failure in this block, including the EOF IOException above, is rethrown with this
        // message.
        throw new IOException("Unable to decode high-tag-number form: "+
                                ex.toString());
      }
    } else { // get the tag value from the identifier octet
      // Low-tag form: the number is the low five bits, e.g. 0x30 gives 16.
      tag = identifier & 0x1f;
    }

    return tag;
  }

  /**
   * If we encounter an indefinite-length sequence or set, the inner elements
   * are not necessarily contructed types, but they still have the typical 
   * T-L-V structure. If an identifier octet of 0 followed by a length of 0
   * is encountered here, that denotes the end of the current indefinite-length
   * object and we should behave as if we're at the end of the stream.
   *
   * @return the identifier octet of the next object, or -1 to signal
   * the end of an indefinite-length stream (EOF).
   * @throws IOException if something bad happens.
   * @param unreadOctet if true, then unread the octet back into the stream.
   */
  protected int readIdentifierOctet(boolean unreadOctet) throws IOException {

    // eof is sticky, so once the underlying stream has ended no further read is attempted.
    if (eof) {
      return -1;
    }

    int identifier = read();
    if (identifier == -1) {
      eof = true;
      return -1;
    }

    // A 0x00 identifier followed by a 0x00 length is the end-of-contents pair that closes an
    // indefinite-length value.
    if (identifier == 0) {

      // must be 0 length for it to be the end-of-constructed marker
      int sub = read();
      if (sub == 0) {
        // The pair is consumed and reported as the end; eof stays false, so reading can go on
        // after it.
        return -1;
      } else {
        // A zero identifier followed by a nonzero octet is an ordinary object, so the second octet
        // goes back.
        unread(sub);
      }
    }

    // unwind unless we have read past an indefinite-length marker
    if (unreadOctet) {
      // Pushed after any second octet, so it comes out first and the original order is restored.
      unread(identifier);
    }

    return identifier;
  }

  /**
   * Reads a raw octet from the stream.
   *
   * @return a value in the range [0..255], or -1 if there are no more octets.
   * @throws IOException if something bad happens.
   */
  int readOctet() throws IOException {
    
    return read();
  }

  /**
   * Get the next raw octet from the stream, but do not consume the octet.
   * A subsequent read() will return the same value.
   *
   * @return a value in the range [0..255], or -1 if there are no more octets.
   * @throws IOException if something bad happens.
   */
  int nextOctet() throws IOException {

    int octet = read();
    // The peek relies on the pushback buffer having room for one octet.
    if (octet != -1) {
      unread(octet);
    }
    return octet;
  }
  
  /**
   * <p>Creates an ASN1 <code>BOOLEAN</code> object from the stream and returns
   * the value.</p>
   * @return A Boolean value, or <code>null</code> at the end of the stream.
   * @throws IOException If an error occurs reading the underlying stream or
   *                     the object in the stream does not adhere to the standard
   *                     encoding rules.
   */
  public Boolean readBoolean() throws IOException, CodingException {
    
    BOOLEAN asnBool = (BOOLEAN) readASN1Object(ASN.BOOLEAN);

    return asnBool == null ? null : (Boolean) asnBool.getValue();
  }


  /**
   * <p>Reads a <code>Sequence Of</code> object from the stream and returns
   * an array of objects of <code>objectClass</code>.</p>
   * @return a list of objects decoded from the ASN.1 <code>Sequence Of</code>.
   * @throws IOException
   * @throws CodingException
   * @see #readASN1Object
   */
  public ASN1Type[] readSequenceOf(Class objectClass)
  throws IOException, CodingException {

    // The whole SEQUENCE is decoded into memory before its components are converted.
    ASN1Object asnObj = readASN1Object(ASN.SEQUENCE);
    return asnObj == null ? null : asnObj.parseSequenceOf(objectClass);
  }

  /**
   * <p>Reads a <code>Set Of</code> object from the stream and returns
   * an array of objects of <code>objectClass</code>.</p>
   * @return a list of objects decoded from the ASN.1 <code>Set Of</code>.
   * @throws IOException
   * @throws CodingException
   * @see #readASN1Object
   */
  public ASN1Type[] readSetOf(Class objectClass)
  throws IOException, CodingException {

    // SET OF uses the same component conversion, and elements come back in their encoded order.
    ASN1Object asnObj = readASN1Object(ASN.SET);
    return asnObj == null ? null : asnObj.parseSequenceOf(objectClass);
  }
}
