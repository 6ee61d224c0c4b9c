package com.elronor.xml.util;

/**
 * An XML namespace: a prefix (empty for none) bound to a URI (empty for no namespace). Unlike
 * dom4j's, it can be changed, so get() hands out a new instance each time.
 */
public class Namespace
{
	private String prefix;
	private String uri;

	public Namespace()
	{
		this("", "");
	}

	public Namespace(String prefix, String uri)
	{
		this.prefix = prefix == null ? "" : prefix;
		this.uri = uri == null ? "" : uri;
	}

	/**
	 * @return a namespace with the given URI and no prefix
	 */
	public static Namespace get(String uri)
	{
		return new Namespace("", uri);
	}

	public static Namespace get(String prefix, String uri)
	{
		return new Namespace(prefix, uri);
	}

	public String getPrefix()
	{ return prefix; }

	public void setPrefix(String prefix)
	{ this.prefix = prefix == null ? "" : prefix; }

	public String getURI()
	{ return uri; }

	public void setURI(String uri)
	{ this.uri = uri == null ? "" : uri; }

	public String toString()
	{
		return prefix.length() == 0 ? "xmlns=\"" + uri + "\"" : "xmlns:" + prefix + "=\"" + uri + "\"";
	}
}
