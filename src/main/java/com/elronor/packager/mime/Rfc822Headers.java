package com.elronor.packager.mime;

import com.sun.mail.util.LineOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;

/**
 * This is a container for RFC 822 headers as a MIME body part.
 *
 */
public class Rfc822Headers extends MimeSinglePartContent
{
	/**
	 * The headers themselves.
	 */
	 protected InternetHeaders headers = new InternetHeaders(); 
	/**
	 * Create empty container for RFC 822 headers.
	 */
	public Rfc822Headers()
	{
		// The RFC 822 headers held here are kept apart from the part's own MIME headers in
		// getMimeHeaders().
		super();
	}
	/**
	 * Create and populate container for RFC 822 headers.
	 *
	 * @param is InputStream on which RFC 822 is
	 */
	public Rfc822Headers(InputStream is) throws MessagingException
	{
		this();
		// Reads header lines up to the first blank line; bytes after it are left in the stream.
		headers.load(is);
	}
	/**
	 * Add RFC 822 headers.
	 *
	 * @param name Name of given header
	 *
	 * @param value Value of given header
	 */
	public void addHeader(String name, String value)
	{
		headers.addHeader(name, value);
	}
	/**
	 * Get RFC 822 headers.
	 *
	 * @return Group of headers matching given RFC 822 <code>name</code>
	 */
	public String[] getHeader(String name)
	{
		return headers.getHeader(name);
	}
	
	/**
	 * Set RFC 822 headers.
	 *
	 * @param name Name of given header
	 *
	 * @param value Value of given header
	 */
	public void setHeader(String name, String value)
	{
		headers.setHeader(name, value);
	}

	/**
	 * Writes only the stored header lines, each ending in CRLF, then one blank line. There is no
	 * body, and the stream is not flushed.
	 */
	public void writeTo(OutputStream os) throws IOException
	{
		LineOutputStream	los = new LineOutputStream(os);
		Enumeration			headerLines = headers.getAllHeaderLines();

		while (headerLines.hasMoreElements())
			los.writeln((String)headerLines.nextElement());
		los.writeln(); // separator line
	}

	public String getPrimaryType()
	{
		return "text";
	}

	public String getSubType()
	{
		return "rfc822-headers";
	}
}
