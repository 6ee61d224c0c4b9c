package com.elronor.crossworks.cms;

import com.elronor.crossworks.asn1.ASN1InputStream;
import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.DerCoder;
import com.elronor.crossworks.asn1.ObjectID;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Represents the common behaviour of CMS Content types.
  * <p>
  * <p>document structure as defined in PKCS#7
  * document structure follows:
<code><pre>

Content Type
ContentType ::= OBJECT IDENTIFIER
</pre></code>
 */
public abstract class Content {

  protected Content() {
  }

  /** Creates an empty Content implementation for the supplied content type.
	* @param contentType the ObjectID of the content type
	* @exception CodingException if the content type is unknown
  */  
  public static Content getInstance(ObjectID contentType)
    throws CodingException {
    // Only these five types are known; any other OID throws CodingException.
    if (contentType.equals(ObjectID.pkcs7_data))
      return new Data();
    if (contentType.equals(ObjectID.pkcs7_signedData))
      return new SignedData();
    if (contentType.equals(ObjectID.pkcs7_envelopedData))
      return new EnvelopedData();
    if (contentType.equals(ObjectID.pkcs7_encryptedData))
      return new EncryptedData();
    if (contentType.equals(ObjectID.pkcs9_compressedData))
      return new CompressedData();
    throw new CodingException("Unknown CMS Content type: " + contentType);
  }

  /** Creates a Content implementation and initializes it with data read from 
   *  the supplied stream.
   * @param contentType the ObjectID of the content type
   * @param encodedContentStream the stream holding the encoded content
   * @exception CodingException the specified ASN1InputStream cannot
   *                  be decoded.  
   * @exception java.io.IOException reading data from the input stream failed.
   */ 
  public static Content getInstance(ObjectID contentType, 
                                    InputStream encodedContentStream) 
  throws CodingException, IOException {
    
    // The empty instance is created first and then filled from the stream, so a type unknown here
    // fails before any bytes are read.
    Content content = Content.getInstance(contentType);
    content.decode(encodedContentStream);
    return content;
  }

  /** Decodes an ASN1InputStream and stores it internally.
   * @param encodedContent an ASN1InputStream
   */
  public void decode(InputStream encodedContent)
                                throws CodingException, IOException {

    ASN1InputStream asnStream=null;
    // An ASN1InputStream is passed on unwrapped, so decodeFrom continues at the caller's position.
    if (encodedContent instanceof ASN1InputStream) {
      asnStream = (ASN1InputStream)encodedContent;
    } else {
      asnStream = new ASN1InputStream(encodedContent);
    }
    this.decodeFrom(asnStream);
  }

  /**
   * Subclasses read their body from a stream positioned at the start of the content; any [0]
   * wrapper has already been consumed by ContentInfo.
   */
  public abstract void decodeFrom(ASN1InputStream encodedContent) 
  throws CodingException, IOException;

  /** returns an ASN1Object representing the Content. */
  public abstract ASN1Object toASN1Object() throws CodingException;

  /** Returns a string representation of this Content object.
    * <p>Takes a boolean parameter indicating if a detailed
	 * description of the object is to be output.
    * @param asTree indicates if a detailed description is wanted
    * @return a string representation of this Content object
    */
  public abstract String toString(boolean asTree);
  
  /** Returns the contentType of this Content object. */
  public abstract ObjectID getContentType();
  
  /** Returns a stream encoding the content of this instance of Content.
   * <p> Ommits content encapsulating header or other administrative data.
   */
  public InputStream getContentStream() throws CodingException {
    // By default the whole DER encoding is held in memory. Data overrides this to return its
    // stream directly.
    return new ByteArrayInputStream(DerCoder.encode(this.toASN1Object()));
  }
}
