package com.elronor.crossworks.cms;

import com.elronor.crossworks.asn1.ASN1InputStream;
import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.ContextSpecific;
import com.elronor.crossworks.asn1.DerCoder;
import com.elronor.crossworks.asn1.ObjectID;
import com.elronor.crossworks.asn1.SEQUENCE;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Represents the common behaviour of the ContentInfo and EncryptedContentInfo objects.
 *  <p>
 *  <p>Document structure as defined in PKCS#7
 *  <pre><code>
    ContentInfo ::= SEQUENCE {
       contentType ContentType,
       content
         [0] EXPLICIT ANY DEFINED BY contentType OPTIONAL 
     }

    ContentType ::= OBJECT IDENTIFIER
 *  </code></pre>
 */
public abstract class AbstractContentInfo {

  // Members
  private ObjectID contentType;
  /**
   * This flag applies only to the outer SEQUENCE, which toASN1Object copies it onto; the content's
   * own length form is chosen by the subclass.
   */
  private boolean indefiniteLength;

  /** Construct an empty ContentInfo object. */
  public AbstractContentInfo() {
    // A new object describes plain data with definite-length encoding until it is told otherwise.
    this.setContentType(ObjectID.pkcs7_data);
    this.setIndefiniteLength(false);
  }

  /** Construct an empty ContentInfo object of supplied type.<P>
    * @param contentType the ObjectID of the content type
    */
  public AbstractContentInfo(ObjectID contentType) {
    this.setContentType(contentType);
  }

  /** Decodes an encoded PKCS #7 ContentInfo object.
    * @param encodedContentInfo the encoded bytes of the object
    */
  public AbstractContentInfo(byte[] encodedContentInfo) throws CodingException {
    // This form maps IOException to CodingException, so callers of this constructor handle only
    // one checked exception.
    ByteArrayInputStream in = new ByteArrayInputStream(encodedContentInfo);
    try {
      decode(in);
    }
    catch ( IOException e) {
      throw new CodingException(e.toString());
    }
  }

  /** Decodes an encoded PKCS #7 ContentInfo object.
    * @param encodedContentInfo the stream holding the encoded object
    */
  public AbstractContentInfo(InputStream encodedContentInfo)
    throws CodingException, IOException {

    // decode runs inside the constructor and calls the subclass's decodeContent before the
    // subclass's field initializers run. Any field set there must have no initializer, or it will
    // be overwritten.
    decode(encodedContentInfo);
  }

  /** Decodes a ContentInfo from the stream, decoding the content if present.
    * @param in the stream holding the encoded object
    */
  public void decode(InputStream in) throws CodingException, IOException {
    ASN1InputStream asnStream=null;
    // An existing ASN1InputStream is reused rather than wrapped, so reading continues from its
    // current position and the caller sees the bytes consumed.
    if (in instanceof ASN1InputStream) {
      asnStream = (ASN1InputStream)in;
    } else {
      asnStream = new ASN1InputStream(in);
    }
    ASN1InputStream contentInfoStream = asnStream.getSequenceStream();
    contentType = contentInfoStream.readOID();
    // A tag of -1 means the SEQUENCE has no more elements, so the optional [0] content is absent
    // and decodeContent is never called.
    if (contentInfoStream.nextTag() != -1) {
      ASN1InputStream contentStream = contentInfoStream.getContextSpecificStream();
      decodeContent(contentStream);
    }
  }

  /** Returns an ASN1Object representing this ContentInfo object. */
  public ASN1Object toASN1Object() throws CodingException {
    SEQUENCE obj = new SEQUENCE();
    obj.addComponent(contentType);
    // The [0] EXPLICIT wrapper is written only when hasContent() is true, matching the OPTIONAL
    // field.
    if (this.hasContent()) {
      ContextSpecific conSpec =  new ContextSpecific(
                                    0,getContentAsASN1Object());
      obj.addComponent(conSpec);
    }
    obj.setIndefiniteLength(isIndefiniteLength());
    return obj;
  }

  /** Returns the BER/DER-encoded form of this ContentInfo object.
    * @return the encoded bytes of the object
    */
  public byte[] toByteArray() throws CodingException {
    return DerCoder.encode(this.toASN1Object());
  }

  /** Returns the content type of this ContentInfo object. */
  public ObjectID getContentType() {
    return contentType;
  }

  /** Sets a new content type for the ContentInfo object.<P>
    * @param contentType the new content type
    */
  public void setContentType(ObjectID contentType) {
    this.contentType = contentType;
  }

  /** Writes the encoded form of this ContentInfo object to the stream.
    * @param out the stream to write to
    */
  public void writeTo(OutputStream out) throws IOException  {
    try {
     // A CodingException is rethrown as an IOException with the original as its cause, so stream
     // callers handle one type.
     DerCoder.encode(this.toASN1Object(), out);
    } catch (CodingException e) {
      throw (IOException)new IOException(
        "Error writing a " +
        this.getClass().getName() +
        " to output stream").initCause(e);
    }
  }

  public String toString() {
    return toString(false);
  }

  /** Returns a string representation of this ContentInfo object.
    * <p>Takes a boolean parameter indicating if the content
	* of the object is to be output.
    * @param verbose indicates if the content is to be included in the output
    * @return a <tt>String</tt> representation of this ContentInfo object
    */
  public String toString(boolean verbose) {
	  StringBuffer buf = new StringBuffer();
	  buf.append(contentType.getName() + "\n");
	  // The content text is included only when verbose is true; otherwise just the type name
	  // appears.
	  if (!hasContent())
		  buf.append("No content!\n");
	  else if (verbose)
		  buf.append(getContentAsString(true) + "\n");

	  return buf.toString();
  }

  /** Returns boolean indicating if this ContentInfo object contains content.
    * <p>There is not a requirement by the PKCS#7 definition that the
    * optional ContentInfo content field should indeed be not null.
	* The hasContent() returns true if this ContentInfo instance encodes
    * the ASN1 field content in its encoding and false otherwise.
	*
    * @return a boolean indicating if this ContentInfo object contains content
	*
    */
  public abstract boolean hasContent();

  /** Returns the ContentInfo content as a ASN1Object.
    * @exception CodingException if the ASN1 structure
       of the object cannot be dumped.
    * @return a an ASN1Object instance representing the ASN1 structure
    *         of this ContentInfo content.
    *
    */
  protected abstract ASN1Object getContentAsASN1Object()
    throws CodingException;

  /** Returns the ContentInfo content as a concrete string,
   * detailed or debug information.
   * @param asDetailed a boolean which indicates if more content details should be retrieved
   * @return a a string representing the ContentInfo content.
   *
   */
  protected abstract String getContentAsString(boolean asDetailed);

  /** Decodes an ASN1InputStream and stores it internally.
    * <p>The decoding algorithm should only accept data containing a valid
    * instance body and of the documented bytes count.
   * @exception CodingException the specified ASN1InputStream cannot be
   * decoded or a violation of the ASN1 definition of this contents was found.
   * @param encodedContent an ASN1InputStream
   */
  protected abstract void decodeContent(ASN1InputStream encodedContent)
    throws CodingException, IOException;

  /** Answers if this ASN1Object should be indefinitely encoded.*/
  public boolean isIndefiniteLength() {
      return indefiniteLength;
  }

  /** Sets if this ASN1Object should be indefinitely encoded.
   *  <p> Indefinite length encoding begins with a length identifier
   *  of 0x80, followed by the ASN1 data, followed by a termination
   *  identifer of <code>0x00 0x00</code>. */
  public void setIndefiniteLength(boolean newIndefiniteLength) {
      indefiniteLength = newIndefiniteLength;
  }
}
