package com.elronor.packager.mime.content;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.CompressionType;
import com.elronor.packager.PackagerException;
import com.elronor.packager.content.RawContent;
import com.elronor.util.VirtualData;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;

import javax.activation.DataSource;
import javax.mail.internet.ContentType;
import javax.mail.internet.ParseException;

import org.apache.log4j.Logger;

/**
 * Base class for compressed document content objects
 *
 */
public abstract class CompressedDocumentContent extends DocumentContent
{
	private static final Logger logger = Logger.getLogger("com.elronor.packager.mime.content.CompressedDocumentContent");
	
	/**
	 * This is the content type of the data before compression. It is sent as the
	 * Original-Content-Type parameter and picks the DocumentContent class when uncompressing. It
	 * is null until set.
	 */
	protected String originalContentType;
	
	/**
	 * Constructs an uninitialized CompressedDocumentContent object.
	 */
	public CompressedDocumentContent()
	{
		super();
	}
	
	/**
	 * @param content O - the compressed content
	 */
	public CompressedDocumentContent(byte[] content)
	{
		super(content);
	}
	
	/**
	 * @param content O - the compressed content
	 */
	public CompressedDocumentContent(RawContent content)
	{
		super(content);
	}
	
	/**
	 * @param content O - the compressed content
	 */
	public CompressedDocumentContent(VirtualData content)
	{
		super(content);
	}
	
	/**
	 * @param content O - the compressed content
	 */
	public CompressedDocumentContent(File content)
	{
		super(content);
	}
	
	/**
	 * @param content O - the compressed content
	 */
	public CompressedDocumentContent(InputStream content) throws IOException
	{
		super(content);
	}
	
	/**
	 * @param content O - the compressed content
	 */
	public CompressedDocumentContent(String content)
	{
		super(content);
	}
	
	/**
	 * Constructs a new CompressedDocumentContent object from the data
	 * contained within the given DataSource.
	 * 
	 * @param ds - the DataSource object to use as the source data for this
	 * object
	 * @throws IOException 
	 */
	public CompressedDocumentContent(DataSource ds) throws IOException
	{
		// The InputStream constructor consumes the stream first. The type is then taken from the
		// DataSource header and defaults to application/octet-stream.
		this(ds.getInputStream());
		setOriginalContentType(getOriginalContentType(ds));
	}

	/**
	 * Returns the InputStream for the compressed data stored in this object.
	 * The stream should contain data that is accessible as arraigned
	 * as opposed to compressed or otherwise processed.
	 * @throws IOException 
	 */
	protected abstract InputStream getUncompressedInputStream() throws IOException;
	
	/**
	 * Returns a DocumentContent subclass object constructed from the data
	 * passed in as an InputStream and the context provided by the
	 * DataSource used.
	 * 
	 * @param ds DataSource mainly used for context, such as the content
	 * type to use
	 * @param in InputStream containing the data
	 * @return the DocumentContent instance holding the data
	 * @throws IOException 
	 * @throws PackagerException 
	 */
	public static DocumentContent getUncompressedInstance(DataSource ds, InputStream in) throws IOException, PackagerException
	{
		// The type comes from the DataSource header, not from an instance, so no
		// CompressedDocumentContent object is needed.
		DocumentContent ret = DocumentContent.getInstance(getOriginalContentType(ds));
		ret.setContent(in);
		
		return ret;
	}

	/**
	 * Returns the "Original-Content-Type" parameter value, or some default
	 * if the parameter isn't found.
	 * @param ds The DataSource from which to pick the required parameter
	 * @return the "Original-Content-Type" parameter value, or some default
	 * if the parameter isn't found
	 */
	protected static String getOriginalContentType(DataSource ds)
	{
		String originalContentType = null;

		try
		{
			// For example, a Content-Type of application/x-gzip;
			// Original-Content-Type="application/xml" yields application/xml.
			ContentType contentType = new ContentType(ds.getContentType());
			originalContentType = contentType.getParameter("Original-Content-Type");
		}
		catch (ParseException e)
		{
			logger.error("Unable to parse compressed data Content-Type \""+ ds.getContentType() +"\"", e);
		}
	
		// Both a missing parameter and an unparseable header end here, so this method never
		// returns null.
		if (originalContentType == null)
			originalContentType = "application/octet-stream";
		
		if (logger.isDebugEnabled())
			logger.debug("Returning original content type of " + originalContentType);
		
		return originalContentType;
	}

	/**
	 * Gets the DocumentContent (type) instance of this compressed content.
	 * The DocumentContent hierarchy is based upon X12, etc., types.
	 * 
	 * @return the DocumentContent object loaded with this compressed
	 * object's uncompressed data
	 * @throws IOException 
	 * @throws NoSuchAlgorithmException 
	 * @throws PackagerException 
	 */
	public DocumentContent getOriginalContent() throws PackagerException, IOException, NoSuchAlgorithmException
	{
		// Builds a new object of the original type that holds the uncompressed bytes and this
		// object's metadata.
		DocumentContent dc = DocumentContent.getInstance(getOriginalContentType());
		dc.setContent(getUncompressedInputStream());
    	dc.copyMetadata(this);
		
		return dc;
	}

	/**
	 * Returns the content type to be used for this content
	 * @return the content type to be used for this content
	 */
	public String getContentType()
	{
		String originalType = getOriginalContentType();
		
		// Side effect: each call stores Original-Content-Type in this object's content-type
		// parameters before the type string is built. A null, empty or blank original type adds
		// nothing.
		if (!StringUtil.isNullEmptyOrBlank(originalType))
			setContentTypeParameter("Original-Content-Type", originalType);
		
		return super.getContentType();
	}

    /**
     * Returns the suggested content transfer encoding.
     * For this implementation, it returns "base64".
     * 
     * @return "base64"
     */
	protected String defaultContentTransferEncoding()
	{
		// Compressed data is binary, so base64 is the default.
		return "base64";
	}

	/**
	 * Returns the type of compression (algorithm) that was used
	 * to generate the compressed data contained within this object.
	 * 
	 * @return the non-null type of compression/algorithm used to compress
	 * this object's data
	 */
	public abstract CompressionType getCompressionType();

	/**
	 * @return the originalContentType
	 */
	public String getOriginalContentType()
	{
		return originalContentType;
	}

	/**
	 * @param originalContentType the originalContentType to set
	 */
	public void setOriginalContentType(String originalContentType)
	{
		this.originalContentType = originalContentType;
	}
}
