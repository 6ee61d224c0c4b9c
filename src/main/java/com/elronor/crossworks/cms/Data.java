package com.elronor.crossworks.cms;

import com.elronor.crossworks.asn1.ASN1InputStream;
import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.OCTET_STRING;
import com.elronor.crossworks.asn1.ObjectID;
import com.elronor.crossworks.util.Util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Represents the default PKCS #7 Data type.
  * <p>
  * <p>Document Structure :
<code><pre>
Data ::= OCTET STRING
</pre></code>
  *
 */
public class Data
	extends Content {

  // Members
  private InputStream   dataContent;
  private boolean       indefiniteLength=false;

  /** Construct an empty Data object. */
  public Data() {
    super();
  }

  /** Constructs a CMS Data object wrapping a byte array.
    * @param value the byte array to wrap
    */
  public Data(byte[] value) {
    this();
    setContent(value);
  }

  /** Constructs a CMS Data object wrapping an input stream.
    * @param value the stream to wrap
    */
  public Data(InputStream value) {
          this();
          setContent(value);
  }

  /** Constructs a CMS Data object from an ASN1Object.
    * @param obj the OCTET STRING holding the data
    */

  public Data(ASN1Object obj) throws CodingException {
    this();
    decode(obj);
  }

  public void decode(ASN1Object obj) throws CodingException {
    // The object's value must be a byte array; anything else fails with ClassCastException.
    setContent((byte[])obj.getValue());
  }

/** Decodes an ASN1InputStream and stores it internally.
    * <p>The decoding algorithm should only accept data containing a valid
    * instance body and of the documented bytes count.
   * @exception CodingException the specified ASN1InputStream cannot be
   * decoded or a violation of the ASN1 definition of this contents was found.
   * @param encodedContent an ASN1InputStream
   */
  public void decodeFrom(ASN1InputStream encodedContent) 
  throws CodingException, IOException {
    // The octet-string stream is stored, not read. The content therefore stays tied to the input
    // and is consumed by whichever read comes first.
    setContent(encodedContent.getOctetStringStream());
  }
  
  /** Returns the contentType of this Data object.
   * @return ObjectID pkcs7_data
   */
  public ObjectID getContentType() {
    return ObjectID.pkcs7_data;
  }
  
  /** Returns the data wrapped in an OCTET STRING. */
  public ASN1Object toASN1Object() throws CodingException {
    // Without content, encoding fails instead of producing an empty OCTET STRING.
    if(dataContent == null)
      throw new CodingException("No CMS content data.");
    byte[] dataBytes;
    try {
      dataBytes = Util.readStream(dataContent);
    } catch (IOException e) {
      throw new CodingException("Cannot read CMS content data: "+e.getMessage());
    }
    // the stream is consumed, so keep the bytes for later reads
    setContent(dataBytes);
    OCTET_STRING os = new OCTET_STRING(new ByteArrayInputStream(dataBytes));
    os.setIndefiniteLength(indefiniteLength);
    return os;
  }
  
  /** Returns the inner byte array.
   * <p>
   * @return the inner byte array
   */
  public byte[] getData() {
	  // Returns null both when no content is set and when reading fails; the failure is only
	  // printed to System.out.
	  if (dataContent!=null)
		  try {
		  	byte[] dataBytes = Util.readStream(dataContent);
		  	// the stream is consumed, so keep the bytes for later reads
		  	this.setContent(dataBytes);
		  	return dataBytes;
		  } catch (IOException e) {
		    System.out.println("IOException geting CMS Data: "+e.getMessage());
		  	return null;
		  }
	  else
          return null;
  }
  
  /** Returns the inner inputstream.
   * <p>
   * @return the inner inputstream
   */

  public InputStream getContentStream() {
        // This returns the live stream, not a copy, so reading it uses up the content for getData
        // and toString.
        return dataContent;
        
  }

  public boolean isIndefiniteLength() {
    return indefiniteLength;
  }


  /** Returns the description of the Data object as a string.
    * @return the description of the object as a string
    */
  public String toString() {
    return this.toString(false);
  }

  /** Returns the description of the Data object as a string.
    * <p>Only a byte count is returned, whatever <tt>asASN1Object</tt> is.
    * @param asASN1Object not used
    * @return the description of the object as a string
    */
  public String toString(boolean asASN1Object) {
  	int length=0;
  	if (dataContent!=null) {
  		// For a byte-array stream, available() is the remaining count, so after getData this is
  		// the full size. For other streams it may be lower, and on error it stays 0.
  		try {length = dataContent.available();} catch (IOException ex) {}
  	}

    StringBuffer buf = new StringBuffer();
    buf.append(length+" bytes");
    return buf.toString();
  }
  
  /** Sets a new byte array for wrapping in this Data object.
   * <p>
   * @param value the byte array to be wrapped by this Data object
   */
  public void setContent(byte[] value) {
    // A byte array is always stored as a stream, so both setters share one representation.
    setContent(new ByteArrayInputStream(value));
  }
  
  public void setContent(InputStream value) {
    dataContent = value;
  }

}
