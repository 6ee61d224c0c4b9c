package com.elronor.crossworks.cms;

import com.elronor.crossworks.asn1.ASN1InputStream;
import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.ObjectID;

import java.io.IOException;
import java.io.InputStream;

/** Represents the default PKCS #7 ContentInfo type.
  * <p>
  * <p>Document Structure :
<code><pre>
   ContentInfo ::= SEQUENCE {
       contentType ContentType,
       content
         [0] EXPLICIT ANY DEFINED BY contentType OPTIONAL }
</pre></code>
  *
 */
public class ContentInfo extends AbstractContentInfo {
  // Members
  private Content content;
 
  /** Construct an empty ContentInfo object. */
  public ContentInfo() {
    super();
  }
  
  /** Construct an empty ContentInfo object of supplied type.<P>
    * @param contentType the ObjectID of the content type
    */
  public ContentInfo(ObjectID contentType) {
    super(contentType);
  }

  /** Constructs a CMS ContentInfo object and wraps the supplied Content.  
    * @param content the object to wrap
    */
  public ContentInfo(Content content) {
    // The content type is taken from the content, so the two cannot differ at construction.
    super(content.getContentType());
    this.content = content;
  }

  /** Decodes an encoded PKCS #7 ContentInfo object.
    * @param encodedContentInfo the encoded bytes of the object
    */
  public ContentInfo(byte[] encodedContentInfo) throws CodingException {
    super(encodedContentInfo);
  }

  /** Decodes an encoded PKCS #7 ContentInfo object.
    * @param encodedContentInfo the stream holding the encoded object
    */
  public ContentInfo(InputStream encodedContentInfo)
    throws CodingException, IOException {
    super(encodedContentInfo);
  }

  /** This method reads through the class' header data and sets the
    * content type.  It then returns an ASN1InputStream positioned 
    * at the beginning of the content with a length set to the end of 
    * the encoding. 
    * @return asnStream asnInputStream at start of content with stream 
    * length set to the end of the encoding, or null if there is no content
    */
  public ASN1InputStream decodeToContentStream(InputStream in) 
                          throws CodingException, IOException {
    ASN1InputStream contentStream = null;
    ASN1InputStream asnStream=null;
    if (in instanceof ASN1InputStream) {
      asnStream = (ASN1InputStream)in;
    } else {
      asnStream = new ASN1InputStream(in);
    }
    
    ASN1InputStream contentInfoStream = asnStream.getSequenceStream();
    this.setContentType(contentInfoStream.readOID());
    
    // Only the content object is created here, and nothing is decoded into it; the caller must
    // read the content from the returned stream. Without content, null is returned and any earlier
    // content is left in place.
    if (contentInfoStream.nextTag() != -1) {
      contentStream = contentInfoStream.getContextSpecificStream();
      content = Content.getInstance(this.getContentType());
    }
    return contentStream;
  }

	/** Sets a new content value for this ContentInfo object.<P>
   * <p>
   * @param value the new content value
   */

  public void setContent(Content value) {
    // Type and content are updated together. setContentType alone leaves content untouched, and
    // the encoded type can then differ from it.
    this.setContentType(value.getContentType());
    this.content = value;
  }
  
  /** Returns the Content.
	 * @return returns the Cryptographic Message Syntax content
    */
  public Content getContent() {
	return this.content;
  }

  /** Returns boolean indicating if this ContentType contains a non-null content field.
    * <p>This method should be overridden if the containing
    * class can deal with not having the optional field present
    * @return a boolean indicating if this  ContentType contains a non-null content field
    */
  public boolean hasContent() {
    // This is true whenever a content object is set, even one created empty by
    // decodeToContentStream.
    return (content != null);
  }

 /** Returns the ContentInfo content as a ASN1Object.
    * @return a an ASN1Object instance representing the ASN1 structure
    *         of this ContentInfo content.
    *
    */
  protected ASN1Object getContentAsASN1Object() throws CodingException {
    // This is only called when hasContent() is true, so content is not null here.
    return content.toASN1Object();
  }

  /** Returns the ContentInfo content as a detailed string.
   * @return a string representing the ContentInfo content.
   *
   */
  protected String getContentAsString(boolean asASN1Object) {
	// The flag is ignored; content is always described in detail.
	return content.toString(true);
  }

/** Decodes an ASN1InputStream and stores it internally.
    * <p>The decoding algorithm should only accept data containing a valid
    * instance body and of the documented bytes count.
   * @exception CodingException the specified ASN1InputStream cannot be
   * decoded or a violation of the ASN1 definition of this contents was found.
   * @param contentStream an ASN1InputStream
   */
  protected void decodeContent(ASN1InputStream contentStream) 
               throws CodingException, IOException {
    // The content type, read before this call, selects which Content class decodes the [0] body.
    content = Content.getInstance(getContentType(), contentStream);
  }


}
