/*
 * DocumentContent for a profile, labelled with the x-cyclone-profile subtype and base64 as its
 * default transfer encoding. Every constructor passes its argument straight to the matching
 * DocumentContent constructor, which does the storing.
 */
package com.elronor.packager.mime.content;

import com.elronor.packager.content.RawContent;
import com.elronor.util.VirtualData;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * An incoming profile
 * 
 */
public class CycloneProfileContent extends DocumentContent
{
	/**
	 * Default constructor.
	 *
	 */
	public CycloneProfileContent()
	{
		super();
	}

	public CycloneProfileContent(byte[] content)
	{
		super(content);
	}

	public CycloneProfileContent(RawContent content)
	{
		super(content);
	}

	public CycloneProfileContent(VirtualData content)
	{
		super(content);
	}

	public CycloneProfileContent(File content)
	{
		super(content);
	}

	/**
	 * Only this constructor declares IOException, which comes from the superclass constructor.
	 */
	public CycloneProfileContent(InputStream content) throws IOException
	{
		super(content);
	}

	public CycloneProfileContent(String content)
	{
		super(content);
	}

	/* (non-Javadoc)
	 * @see com.elronor.packager.mime.content.DocumentContent#getSubType()
	 */
	public String getSubType()
	{
		// Matches the application/x-cyclone-profile type that CycloneProfileDch registers for this
		// class.
		return "x-cyclone-profile";
	}

	/* (non-Javadoc)
	 * @see com.elronor.packager.mime.content.DocumentContent#defaultContentTransferEncoding()
	 */
	public String defaultContentTransferEncoding()
	{
		return "base64";
	}

}
