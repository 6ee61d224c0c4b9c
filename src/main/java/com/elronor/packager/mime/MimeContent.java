package com.elronor.packager.mime;

import com.elronor.crossworks.message.CrossworksMessageException;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.events2.metadata.MetadataEventContent;
import com.elronor.packager.digester.MessageDigestProvider;
import com.elronor.packager.mime.pkcs7.MimeMultipartSigned;
import com.elronor.packager.mime.pkcs7.Pkcs7MimeSignedData;
import com.elronor.packager.mime.pkcs7.Pkcs7MimeUnsignedData;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimePart;

/**
 * An interface for MIME content. It allows different implementations depending
 * on whether content contains a single MIME part:
 * 
 * <pre>
 *       Content-Type: application/edi-x12
 *       
 *       ISA*00*...
 * </pre>
 * 
 * or multiple MIME parts:
 * 
 * <pre>
 * multipart/signed...
 * ...
 * --BoUnDaRy
 * Content-Type: application/edi-x12
 * 
 * ISA*00*...
 * --BoUnDaRy
 * Content-Type: application/pgp-signature
 * Content-Transfer-Encoding: 7bit
 * 
 * -----BEGIN PGP SIGNATURE-----
 * Version: 2.6.3i
 * 
 * iQCVAwUAL7BXvZnnDuWwFzA9AQEzwQP+LeS7BRatYPW9783fKh7rcIs6JWdBMLnc
 * wAh8yz9r+YBXixq+OMPku/qp73rvRDcb0L4CsN2aJsmlbv13tonnYRanylqlO247
 * DCI9gwrp4lEBcqLrJtOTtF93uqLviDdKmx4INkKyxVtoIyqBGu5LyYuAJW56PiM0
 * jjdZCyJLonw=
 * =dJqk
 * -----END PGP SIGNATURE-----
 * --BoUnDaRy--
 * 			
 * </pre>
 */
public interface MimeContent extends MessageDigestProvider
{
	public String getDescription();

	public String getId();

	/**
	 * The inputstream from which to read the MimeContent's bytes. If the
	 * MimeContent is for single-part content, only get the decoded content
	 * bytes (without MIME headers).
	 * 
	 * @return the inputstream
	 */
	public InputStream getInputStream() throws IOException;

	public String getLocation();

	/**
	 * The setAsContent overloads make this content the body of the given container. The overload
	 * is picked by the argument's static type, so a container held through a wider type reaches
	 * the more general overload.
	 */
	public void setAsContent(MimeMultipartSigned multipartSigned) throws MessagingException;

	public void setAsContent(Pkcs7MimeSignedData pkcs7Signed) throws MessagingException,
			IOException;

	public void setAsContent(Pkcs7MimeUnsignedData pkcs7Unsigned) throws MessagingException,
			IOException;

	/**
	 * The general form for any MimePart. An implementation may also copy its own MIME headers onto
	 * the part.
	 */
	public void setAsContent(MimePart mimePart) throws MessagingException;

	/**
	 * Description, ID and location are kept as MIME headers of this content and reach a body part
	 * through setPartInfo or setAsContent.
	 */
	public void setDescription(String description);

	public void setId(String id);

	public void setLocation(String location);

	/**
	 * Sets or replaces one parameter of this content's Content-Type.
	 */
	public void setContentTypeParameter(String parameterName, String parameterValue)
			throws MessagingException;
			
	/**
	* Set this MimeContent's content-transfer-encoding MIME header to a value. Several
	* subclasses of MimeContent have no control over their 
	* content-transfer-encoding (e.g. a subclass representing a 
	* multipart/signed MIME message part), and so this method should do nothing for 
	* those subclasses.
	*
	* @param encoding one of the strings: "base64", "binary", "quoted-printable", 
	* "7bit", or "8bit"
	*/
	public void setContentTransferEncoding( String encoding );
	
	/**
	* Return the MIME headers for this MimeContent.
	*
	* @return the InternetHeaders instance
	*/
	public InternetHeaders getMimeHeaders();
	
	/**
	* Set the parts headers (i.e. MIME headers describing the MIME part) to 
	* the MIME headers in the MimeContent.
	*
	* @param part the part to set headers for
	*/
	public void setPartInfo (Part part) throws MessagingException;
	
	/**
	* Set the MetadataEventContent for this MimeContent.
	*
	* @param metadataEventContent the MetadataEventContent object to set.
	*/
	public void setMetadataEventContent(	MetadataEventContent metadataEventContent );
	
	/**
	* Get the MetadataEventContent for this MimeContent.
	*
	* @return the MetadataEventContent object previously set.
	*/
	public MetadataEventContent getMetadataEventContent( );

	/**
	* Set the ExtendedEventContent for this MimeContent.
	*
	* @param extendedEventContent the ExtendedEventContent 
	*/
	public void setExtendedEventContent(ExtendedEventContent extendedEventContent);
	
	/**
	* Get the ExtendedEventContent for this MimeContent.
	*
	* @return the ExtendedEventContent previously set.
	*/	
	public ExtendedEventContent getExtendedEventContent();
	
	/**
	 * Writes this bodypart to an OutputStream.
	 *
	 * @param outputStream The OutputStream.
	 * @exception IOException
	 * @exception MessagingException
	 */
	public void writeTo(OutputStream outputStream)
		throws IOException, MessagingException, CrossworksMessageException;


}
