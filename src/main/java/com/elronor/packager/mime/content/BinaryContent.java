package com.elronor.packager.mime.content;

import com.elronor.packager.content.RawContent;
import com.elronor.util.VirtualData;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Basic data content for a MIME message.
 *
 */
public class BinaryContent extends DocumentContent
{
	public BinaryContent()
	{
		super();
	}
	
	public BinaryContent(byte[] content)
	{
		super(content);
	}
	
	public BinaryContent(RawContent content)
	{
		super(content);
	}
	
	public BinaryContent(VirtualData content)
	{
		super(content);
	}
	
	public BinaryContent(File content)
	{
		super(content);
	}
	
	public BinaryContent(InputStream content) throws IOException
	{
		super(content);
	}
	
	public BinaryContent(String content)
	{
		super(content);
	}
	
	/**
	 * Arbitrary bytes are not guaranteed to be valid text, so base64 is the default encoding.
	 */
	protected String defaultContentTransferEncoding()
	{
		return "base64";
	}

	/**
	 * Returns the primary content subtype (what comes after the '/').
	 * 
	 * @return O - the primary content subtype
	 */
	public String getSubType()
	{
		// This matches the subtype of the application/octet-stream flavor handled by
		// ApplicationOctetStreamDch.
		return "octet-stream";
	}
	
}
