package com.elronor.packager.mime;

import com.dalrolia.util.StringUtil;
import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.crossworks.message.CrossworksMessageException;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.events2.metadata.MetadataEventContent;
import com.elronor.packager.mime.pkcs7.MimeMultipartSigned;
import com.elronor.packager.mime.pkcs7.Pkcs7MimeSignedData;
import com.elronor.packager.mime.pkcs7.Pkcs7MimeUnsignedData;
import com.elronor.packager.mime.util.MimeContentUtility;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;

import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimePart;

import org.apache.log4j.Logger;

/**
 * This class represents a MIME part that does not contain other parts. At this time, there
 * is no support for 'parts within a part'.
 **/
public abstract class MimeSinglePartContent implements MimeContent
{
	// Cached to save a little bit of time each time we want to retrieve some headers
	private InternetHeaders mimeHeaders = new InternetHeaders();
	
	private ContentType internetContentType = new ContentType();

	private MetadataEventContent metadataEventContent;
	
	private ExtendedEventContent extendedEventContent;

	private boolean disableContentDisposition = false;
	
	// Calls defaultContentTransferEncoding() implemented in subclasses
	// to set the default value for the Content-Transfer-Encoding MIME header.  If
	// defaultContentTransferEncoding() returns null, then no value for this header is set
	// during object construction.
	protected MimeSinglePartContent()
	{
		// This runs before any subclass field initializer, so an override of
		// defaultContentTransferEncoding() sees its own fields still at their default values. A
		// null or blank result leaves the header unset.
		setContentTransferEncoding(defaultContentTransferEncoding());
	}

	private static final Logger logger = Logger
			.getLogger(MimeSinglePartContent.class.getName());
	
	/**
	 * setHeader replaces existing values. If a name appears twice in the content's headers, only
	 * its last value is left on the part.
	 */
	public static void setPartMimeHeaders(MimePart part, MimeContent content)
		throws MessagingException
	{
		Enumeration e = content.getMimeHeaders().getAllHeaders();
		
		while (e.hasMoreElements())
		{
			Header h = (Header)e.nextElement();
			part.setHeader(h.getName(), h.getValue());
		}
	}

	/**
	 * Part headers are appended, not replaced. A name already present keeps its earlier value
	 * first, and getMimeHeader() returns only that first value. For example, an existing
	 * Content-ID hides the part's Content-ID.
	 */
	public static void setPartInfo(MimeContent content, Part part) 
			throws MessagingException
		{
			InternetHeaders headers = content.getMimeHeaders();
			// Drop any existing Content-Transfer-Encoding before copying the part's headers
			headers.removeHeader("Content-Transfer-Encoding");
			
			Enumeration e = part.getAllHeaders();
			
			while (e.hasMoreElements())
			{
				Header h = (Header)e.nextElement();
				headers.addHeader(h.getName(), h.getValue());
			}
		}
	
	// Return the content type as a String, including all its parameters
	// @return content type as a String
	public String getContentType()
	{
		// Primary and sub types are reset on the cached object each time. Parameters added through
		// setContentTypeParameter() stay on it across calls.
		ContentType ct = getInternetContentType();
		
		ct.setPrimaryType(getPrimaryType());
		ct.setSubType(getSubType());
		
		return ct.toString();
	}
	
	/*
	 * @see com.elronor.packager.mime.MimeContent#getDigest()
	 */
	public byte[] getDigest()
	{
		// The base content has no digest. setDigestAlgorithm() does nothing, so this stays null
		// unless a subclass overrides it.
		return null;
	}

	/*
	 * @see com.elronor.packager.mime.MimeContent#getDigestAlgorithm()
	 */
	public AlgorithmIdentifier getDigestAlgorithm()
	{
		return null;
	}

	/*
	 * @see com.elronor.packager.mime.MimeContent#getFileName()
	 */
	public String getFileName()
	{
		return null;
	}

	public void setDisableContentDisposition(boolean disable)
	{
		disableContentDisposition = disable;
	}

	public boolean disableContentDisposition()
	{
		return disableContentDisposition;
	}

	/*
	 * @see com.elronor.packager.mime.MimeContent#getInputStream()
	 */
	public InputStream getInputStream()
		throws IOException
	{
		return MimeContentUtility.createPipedInputStream(this);
	}
	/*
	 * @see com.elronor.packager.mime.MimeContent#setAsContent(MimeMultipartSigned)
	 */
	public void setAsContent(MimeMultipartSigned mps)
		throws MessagingException
	{
		mps.setContent(this);
	}
	/*
	 * @see com.elronor.packager.mime.MimeContent#setAsContent(Pkcs7MimeUnsignedData)
	 */
	public void setAsContent(Pkcs7MimeUnsignedData p7mu)
		throws MessagingException, IOException
	{
		p7mu.setContent(this);
	}
	/*
	 * @see com.elronor.packager.mime.MimeContent#setAsContent(Pkcs7MimeSignedData)
	 */
	public void setAsContent(Pkcs7MimeSignedData p7ms)
		throws MessagingException, IOException
	{
		p7ms.setContent(this);
	}

	/*
	 * @see com.elronor.packager.mime.MimeContent#setAsContent(MimePart)
	 */
	public void setAsContent(MimePart mp)
		throws MessagingException
	{

		// Order matters. This content's own headers are copied last with setHeader, so any name
		// they hold replaces what setContent() or the disposition step put on the part.
		mp.setContent(this, getContentType());
		// Set the Content-Disposition to be attachment, if the filename is present
		if(!disableContentDisposition)
		{
			String fileName = getFileName();
			// Only set up "Content-Disposition" attachment when this part is attachment
			if (fileName != null)
			{
				mp.setDisposition("attachment");
				mp.setFileName(fileName);
			}
		}
		
		setPartMimeHeaders(mp, this);
	}
	/*
	 * @see com.elronor.packager.mime.MimeContent#setDigestAlgorithm(AlgorithmIdentifier)
	 */
	public void setDigestAlgorithm(AlgorithmIdentifier digestAlgorithm)
		throws NoSuchAlgorithmException
	{
	}
	/*
	 * @see com.elronor.packager.mime.MimeContent#writeTo(OutputStream)
	 */
	public void writeTo(OutputStream os)
		throws IOException, CrossworksMessageException, MessagingException
	{
		// Copies in 4096-byte chunks until end of stream. The output stream is neither flushed nor
		// closed; the caller owns it.
		InputStream is = getInputStream();
		byte[] data = new byte[4096];
		int count;
		
		while ((count = is.read(data)) != -1)
		  os.write(data, 0, count);
	}

	/*
	 * @see com.elronor.packager.mime.MimeContent#setPartInfo(Part)
	 */
	public void setPartInfo(Part part) throws MessagingException
	{
		setPartInfo(this, part);
	}

	/*
	 * @see com.elronor.packager.mime.MimeContent#getMimeHeaders()
	 */
	public InternetHeaders getMimeHeaders()
	{
		return mimeHeaders;
	}

	protected String getMimeHeader(String headerName)
	{
		// Gives only the first value when a header is repeated, and null when it is absent.
		return getMimeHeaders().getHeader(headerName, null);
	}

	public void setMetadataEventContent(MetadataEventContent metadataEventContent) {
		this.metadataEventContent = metadataEventContent;
	}
	
	public MetadataEventContent getMetadataEventContent() {
		return metadataEventContent;
	}
	
	
	public void setExtendedEventContent(ExtendedEventContent extendedEventContent)
	{
		this.extendedEventContent = extendedEventContent;
	}
	
	public ExtendedEventContent getExtendedEventContent()
	{
		return extendedEventContent;
	}
	
	/**
	 * contentId is ignored, so every id yields the same single object.
	 */
	public ExtendedEventContent getExtendedEventContent(String contentId)
	{
		return getExtendedEventContent();
	}
	/**
	 * A little utility method that's used to set/overwrite a MIME header.
	 * <p>
	 * @param headerName The name (i.e. "Content-ID") of the header to set
	 * @param headerValue The value of the header (i.e. &lt;part1@host.example&gt;)
	 */
	protected void setMimeHeader(String headerName, String headerValue)
	{
		// Null, empty or blank values are dropped, so a setter can never clear or blank out a
		// header already set.
		if (StringUtil.isNullEmptyOrBlank(headerValue))
		{
			if (logger.isDebugEnabled())
			{
				logger.debug("Ignored attempt to set MIME header \"" + headerName
					+ "\" with null, empty or blank value");
			}
		}
		else
		{
			getMimeHeaders().setHeader(headerName, headerValue);
		}
	}
	public String getContentTransferEncoding()
	{
		return getMimeHeader("Content-Transfer-Encoding");
	}
	public String getDescription()
	{
		return getMimeHeader("Content-Description");
	}
	/*
	 * @see com.elronor.packager.mime.MimeContent#getId()
	 */
	public String getId()
	{
		return getMimeHeader("Content-ID");
	}
	/*
	 * @see com.elronor.packager.mime.MimeContent#getLocation()
	 */
	public String getLocation()
	{
		return getMimeHeader("Content-Location");
	}

	/*
	 * @see com.elronor.packager.mime.MimeContent#setContentTransferEncoding(String)
	 */
	public void setContentTransferEncoding(String encoding)
	{
		setMimeHeader("Content-Transfer-Encoding", encoding);
	}
	/*
	 * @see com.elronor.packager.mime.MimeContent#setDescription(String)
	 */
	public void setDescription(String desc)
	{
		setMimeHeader("Content-Description", desc);
	}
	/*
	 * @see com.elronor.packager.mime.MimeContent#setId(String)
	 */
	public void setId(String id)
	{
		setMimeHeader("Content-ID", id);
	}
	/*
	 * @see com.elronor.packager.mime.MimeContent#setLocation(String)
	 */
	public void setLocation(String loc)
	{
		setMimeHeader("Content-Location", loc);
	}

	// Get the internal content type object
	protected ContentType getInternetContentType()
	{
		return internetContentType;
	}
	
	/*
	 * @see com.elronor.packager.mime.MimeContent#getPrimaryType()
	 */
	public String getPrimaryType()
	{
		// Subclasses override this to change the primary type, as Rfc822Headers does with "text".
		return "application";
	}
	/*
	 * @see com.elronor.packager.mime.MimeContent#getSubType()
	 */
	public abstract String getSubType();
	
	/*
	 * @see com.elronor.packager.mime.MimeContent#setContentTypeParameter(String, String)
	 */
	public void setContentTypeParameter(String name, String value)
	{
		// As with setMimeHeader, a blank value leaves any existing parameter of that name
		// unchanged.
		if (StringUtil.isNullEmptyOrBlank(value))
		{
			if (logger.isDebugEnabled())
			{
				logger.debug("Ignored attempt to set Content-Type parameter \"" + name
					+ "\" with null, empty or blank value");
			}
		}
		else
		{
			getInternetContentType().setParameter(name, value);
		}
	}

	// The derived classes can use the default value of the Content-Transfer-Encoding
	// header by overriding this method.  This default value will be automatically set
	// during object construction.
	protected String defaultContentTransferEncoding()
	{
		return null;
	}
}
