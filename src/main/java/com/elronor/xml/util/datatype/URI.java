package com.elronor.xml.util.datatype;

import java.net.URISyntaxException;

/**
 * An absolute URI (RFC 2396) broken into its parts. The parts are kept as written, without
 * decoding. For a URI without an authority, such as "cid:part1", the path is what follows the
 * scheme.
 */
public class URI
{
	private final java.net.URI uri;

	/**
	 * @throws MalformedURIException if the text is not a URI, or has no scheme
	 */
	public URI(String text) throws MalformedURIException
	{
		if (text == null)
		{
			throw new MalformedURIException("Cannot construct URI with null/empty scheme-specific part!");
		}
		try
		{
			uri = new java.net.URI(text.trim());
		}
		catch (URISyntaxException e)
		{
			throw new MalformedURIException(e.getMessage());
		}
		if (uri.getScheme() == null)
		{
			throw new MalformedURIException("No scheme found in URI: " + text);
		}
	}

	public String getScheme()
	{
		return uri.getScheme();
	}

	public String getUserinfo()
	{
		return uri.getRawUserInfo();
	}

	public String getHost()
	{
		return uri.getHost();
	}

	/**
	 * @return the port, or -1 when the URI names none
	 */
	public int getPort()
	{
		return uri.getPort();
	}

	public String getPath()
	{
		return uri.isOpaque() ? uri.getRawSchemeSpecificPart() : uri.getRawPath();
	}

	public String toString()
	{
		return uri.toString();
	}
}
