package com.elronor.packager.mime;

import com.elronor.packager.mime.sunburned.ContentDisposition;
import com.elronor.packager.mime.util.MimeContentUtility;
import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataInputStreamFreeing;
import com.sun.mail.util.LineOutputStream;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;

import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimePart;
import javax.mail.internet.MimeUtility;

import org.apache.log4j.Logger;

/**
 * This is a simple extension of the JavaMail <code>MimeBodyPart</code> class.
 * <p>
 * It differs from <code>MimeBodyPart</code> in these ways:
 * <ul>
 * <li> The content can be given as a stream, which is read when the part is written.
 *
 *	<li> The file name is RFC 2047 decoded when read and encoded when set.
 * 
 *	<li> The writeTo method leaves out a "7bit" "Content-Transfer-Encoding" header
 * and encodes the content with <code>MimeContentUtility</code>.
 * </ul>
 * <p>
 * When built from a stream, the headers are read through a
 * <code>BufferedInputStream</code> and the remainder of that stream is kept
 * as the content stream.
 *
 */
public class StreamingMimeBodyPart extends MimeBodyPart
{

	private static final Logger logger = Logger
			.getLogger(StreamingMimeBodyPart.class.getName());
	
	/**
	 * Construct a <code>MessageBodyPart</code> instance.
	 */
	public StreamingMimeBodyPart()
	{
		super();
	}

	/**
	 * Construct a <code>MessageBodyPart</code> instance from
	 * the <code>inputStream</code>.
	 * <p>
	 * The given <code>inputStream</code> should contain a header and a body.
	 * Streams that are not a <code>BufferedInputStream</code> or
	 * <code>ByteArrayInputStream</code> are wrapped in a <code>BufferedInputStream</code>.
	 * 
	 * @param inputStream The given source stream
	 */
	public StreamingMimeBodyPart(InputStream inputStream) throws MessagingException
	{
		// Both accepted stream types support mark/reset. Any other stream is wrapped in a
		// BufferedInputStream, and the wrapper is kept as the content stream too.
		if (!(inputStream instanceof ByteArrayInputStream || inputStream instanceof BufferedInputStream))
			inputStream = new BufferedInputStream(inputStream);

		// Header parsing stops at the blank line. The rest of the same stream becomes the content
		// and is read only when the part is written.
		headers = new InternetHeaders(inputStream);
		contentStream = inputStream;
	}
	
	/**
	 * Construct a <code>MessageBodyPart</code> instance from
	 * the <code>headers</code> and the <code>content</code>.
	 * 
	 * @param headers The given source headers
	 * @param content The given source content
	 */
	public StreamingMimeBodyPart(InternetHeaders headers, byte[] content)
	 throws MessagingException
	{
	    super(headers, content);
	}
	
	/**
	 * Construct a <code>MessageBodyPart</code> instance from
	 * the <code>headers</code> and the <code>contentVirtualData</code>.
	 * 
	 * @param headers The given source headers
	 * @param contentVirtualData The given source content
	 */
	public StreamingMimeBodyPart(InternetHeaders headers,
			VirtualData contentVirtualData)
		throws MessagingException
	{
		// The VirtualData is read through a stream wrapper and is handled like any other content
		// stream.
		this(headers, new VirtualDataInputStreamFreeing(contentVirtualData));
	}

	/**
	 * Construct a <code>MessageBodyPart</code> instance from
	 * the <code>headers</code> and the <code>contentStream</code>.
	 * 
	 * @param headers The given source headers
	 * @param contentStream The given source content stream
	 */
	public StreamingMimeBodyPart(InternetHeaders headers, InputStream contentStream)
	 throws MessagingException
	{
		this();
		
		// The caller's headers object is kept, not copied, so later header changes on this part
		// also change that object.
		this.headers = headers;
		this.contentStream = contentStream;
	}

	/**
	 * Get the file name from the this MIME content, RFC 2047 decoded.
	 */
	protected static String getFileNameFix(MimePart part) throws MessagingException
	{
		// Content-Disposition's filename wins over Content-Type's name. For example,
		// "=?UTF-8?Q?caf=C3=A9.txt?=" decodes to "café.txt".
		String filename = null;
		String s = part.getHeader("Content-Disposition", null);
		
		if (s != null) filename = new ContentDisposition(s).getParameter("filename");
		
		if (filename == null)
		{
			s = part.getHeader("Content-Type", null);
			if (s != null) filename = new ContentType(s).getParameter("name");
		}
		
		if (filename == null) return filename;
		
		try
		{
			return MimeUtility.decodeText(filename);
		}
		catch (UnsupportedEncodingException ee)
		{
			// If decoding fails, it is logged and the raw, still-encoded name is returned.
			logger.error("Unable to RFC 2047 decode file name \""
				+ filename + '\"', ee);
		}

		return filename;
	}
	
	/**
	 * Set the filename for this MIME content, RFC 2047 encoded.
	 * 
	 * @param filename Name of the file for this content
	 */
	protected static void setFileNameFix(MimePart part, String filename)
		throws MessagingException
	{
		try
		{
			// An all-ASCII name is returned unchanged; other names become an RFC 2047 encoded
			// word.
			filename = MimeUtility.encodeWord(filename);
		}
		catch (UnsupportedEncodingException ee)
		{
			throw new MessagingException("Encoding error", ee);
		}

		String s = part.getHeader("Content-Disposition", null);
		// With no disposition header yet, "attachment" is used. An existing disposition keeps its
		// type and other parameters; only filename is replaced.
		ContentDisposition cd = new ContentDisposition(s == null ? "attachment" : s);
		
		cd.setParameter("filename", filename);
		part.setHeader("Content-Disposition", cd.toString());
	}
	
	/**
	 * An addition to the <code>addHeaderLine</code> method.
	 * This method allows the addition of multiple headers.
	 * 
	 * @param headers The given <code>InternetHeaders</code> to add
	 */
	protected static void addHeaders(MimePart part, InternetHeaders headers)
		throws MessagingException
	{
		// A null argument is a no-op. Headers are appended, so a name already on the part ends up
		// with several values.
		if (headers == null) return;
		
		Enumeration enumeration = headers.getAllHeaders();
	
		while (enumeration.hasMoreElements())
		{
			Header header = (Header)enumeration.nextElement();
			part.addHeader(header.getName(), header.getValue());
		}
	}
	
	/**
	 * Set multiple headers.
	 * When there're headers existing for any name in <code>headers</code>,
	 *  they will be replaced.
	 * 
	 * @param headers The given <code>InternetHeaders</code> to add
	 * 
	 * @see #addHeaderLine(String)
	 */
	protected static void setHeaders(MimePart part, InternetHeaders headers)
		throws MessagingException
	{
		// setHeader replaces, so when the argument holds a name twice, only its last value remains
		// on the part.
		if (headers == null) return;
	
		Enumeration enumeration = headers.getAllHeaders();
	
		while (enumeration.hasMoreElements())
		{
			Header header = (Header)enumeration.nextElement();
			part.setHeader(header.getName(), header.getValue());
		}
	}
	
	/**
	 * Get the headers for this MIME entity.
	 * 
	 * @return <code>InternetHeaders</code> for this MIME body part
	 */
	protected static InternetHeaders getHeaders(MimePart part)
		throws MessagingException
	{
		InternetHeaders	headers = new InternetHeaders();
	
		// A null part gives empty headers. The result is a copy, and changing it does not affect
		// the part.
		if (part == null) return headers;

		for (Enumeration e = part.getAllHeaders(); e.hasMoreElements();)
		{
			Header header = (Header)e.nextElement();
			headers.addHeader(header.getName(), header.getValue());
		}

		return headers;
	}
	
	/**
	 * Write MIME part to indicated <code>OutputStream</code>.
	 * Headers named in <code>ignoreList</code> are left out of the output.
	 * 
	 * @param os <code>OutputStream</code> for MIME part
	 */
	static void writeToFix(MimePart part, OutputStream os, String[] ignoreList)
			throws IOException, MessagingException
	{
		LineOutputStream los = null;
		// An existing LineOutputStream is reused rather than wrapped a second time.
		if (os instanceof LineOutputStream)
			los = (LineOutputStream)os;
		else
			los = new LineOutputStream(os);
		// Content is encoded through MimeContentUtility.encode
		Enumeration	hdrLines = part.getNonMatchingHeaderLines(ignoreList);

		while (hdrLines.hasMoreElements())
			los.writeln((String)hdrLines.nextElement());
		los.writeln(); // separator line
		// Headers go out unencoded through los. Only bytes written after the separator pass
		// through the encoder picked from getEncoding(), even when the "7bit" header itself is
		// left out.
		os = MimeContentUtility.encode(os, part.getEncoding());
		part.getDataHandler().writeTo(os);
		// The flush pushes out any bytes held by the encoding stream. The caller's stream is not
		// closed.
		os.flush();
		}
	
	/**
	 * Get the content stream from which the content or file can be streamed.
	 * 
	 * @return Stream from which content or file can be streamed
	 */
	protected InputStream getContentStream() throws MessagingException
	{
		// A byte array takes precedence and gives a fresh stream on every call. A content stream
		// is the same object each time, so a second read continues where the first one stopped.
		if (content != null)
			return new ByteArrayInputStream(content);
		else if (contentStream != null)
			return contentStream;
		else
			throw new MessagingException("No content");
	}
	/**
	 * Get the file name from the this MIME content, RFC 2047 decoded.
	 */
	public String getFileName() throws MessagingException
	{
		return getFileNameFix(this);
	}
	/**
	 * Set the filename for this MIME content, RFC 2047 encoded.
	 * 
	 * @param filename Name of the file for this content
	 */
	public void setFileName(String filename) throws MessagingException
	{
		setFileNameFix(this, filename);
	}
	/**
	 * An addition to the <code>addHeaderLine</code> method.
	 * This method allows the addition of multiple headers.
	 * 
	 * @param headers The given <code>InternetHeaders</code> to add
	 */
	public void addHeaders(InternetHeaders headers)
		throws MessagingException
	{
		addHeaders(this, headers);
	}
	/**
	 * Set multiple headers.
	 * When there're headers existing for any name in <code>headers</code>,
	 *  they will be replaced.
	 * 
	 * @param headers The given <code>InternetHeaders</code> to add
	 * 
	 * @see #addHeaderLine(String)
	 */
	public void setHeaders(InternetHeaders headers)
		throws MessagingException
	{
		setHeaders(this, headers);
	}
	/**
	 * Get the headers for this MIME entity.
	 * 
	 * @return <code>InternetHeaders</code> for this MIME body part
	 */
	public InternetHeaders getHeaders() throws MessagingException
	{
		return getHeaders(this);
	}
	/**
	 * Update the headers of this MIME body part to reflect current state.
	 */
	public void updateHeaders() throws MessagingException
	{
		super.updateHeaders();
	}
	/**
	 * Write this MIME body part, leaving out the default ignored headers.
	 * 
	 * @param os The given <code>OutputStream</code> for MIME body part
	 * 
	 * @exception IOException
	 * @exception MessagingException
	 */
	public void writeTo(OutputStream os) throws IOException, MessagingException
	{
		// Only a "7bit" Content-Transfer-Encoding is dropped from the output; every other header
		// is written.
		writeToFix(this, os, defaultHeaderIgnoreList());
	}
	/**
	 * Get the default set of headers to ignore when writing out a
	 * <code>MimeBodyPart</code>
	 * <p>
	 * @return Default set of headers to ignore for given MIME body part
	 */
	protected static String[] defaultHeaderIgnoreList(MimePart part) throws MessagingException
	{
		String[] ignoreList = null;

		// The match ignores case. Any other encoding, or none, gives null, which leaves no header
		// out.
		if ("7bit".equalsIgnoreCase(part.getHeader("Content-Transfer-Encoding", null)))
			ignoreList = new String[] { "Content-Transfer-Encoding" };

		return ignoreList;
	}
	/**
	 * Get the default set of headers to ignore when writing out this MIME body part
	 * <p>
	 * @return Default set of headers to ignore for given MIME body part
	 */
	protected String[] defaultHeaderIgnoreList() throws MessagingException
	{
		return defaultHeaderIgnoreList(this);
	}
}
