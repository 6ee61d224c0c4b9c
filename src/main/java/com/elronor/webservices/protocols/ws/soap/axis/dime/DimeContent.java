package com.elronor.webservices.protocols.ws.soap.axis.dime;

import com.elronor.packager.content.RawContent;
import com.elronor.packager.mime.content.XmlContent;
import com.elronor.util.VirtualData;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Class com.elronor.webservices.protocols.ws.soap.axis.dime.DimeContent.
 * 
 */
public class DimeContent
extends XmlContent
{

	/**
	 * Constructor for DimeContent.
	 */
	public DimeContent()
	{
		// Every constructor just delegates to XmlContent. The only behaviour this class changes is
		// the subtype it reports.
		super();
	}


	/**
	 * Constructor for DimeContent.
	 * 
	 * @param content
	 */
	public DimeContent(byte[] content)
	{
		super(content);
	}


	/**
	 * Constructor for DimeContent.
	 * 
	 * @param content
	 */
	public DimeContent(RawContent content)
	{
		super(content);
	}


	/**
	 * Constructor for DimeContent.
	 * 
	 * @param content
	 */
	public DimeContent(VirtualData content)
	{
		super(content);
	}


	/**
	 * Constructor for DimeContent.
	 * 
	 * @param content
	 */
	public DimeContent(File content)
	{
		super(content);
	}


	/**
	 * Constructor for DimeContent.
	 * 
	 * @param content
	 * @throws IOException
	 */
	public DimeContent(InputStream content) throws IOException
	{
		super(content);
	}


	/**
	 * Constructor for DimeContent.
	 * 
	 * @param content
	 */
	public DimeContent(String content)
	{
		super(content);
	}


	/**
	 * @see com.elronor.packager.content.Content#getSubType()
	 */
	public String getSubType()
	{
		// Overrides the inherited subtype so this content is reported as "dime" and not as the
		// XmlContent subtype.
		return "dime";
	}
}
