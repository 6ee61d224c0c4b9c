package com.elronor.xml.util;

import com.dalrolia.util.StringUtil;

/***********************************************************************
 * This class is a container for storing uniquely identifiable XML node
 * names.  This is needed since element and attribute names in XML are
 * only uniquely identifiable when the corresponding namespace is taken
 * into account.  This class bundles the element name (local name) with
 * the namespace (prefix, URI) to provide a this uniquely identifiable
 * name object for use as a key in a map, for example.
 ***********************************************************************/
public class NodeName
{
	/**
	 * <code>name</code> stores the name of the XML node without the namespace
	 * qualifier prefix, which is stored in the namespace.
	 */
	protected String name;

	/**
	 * <code>qualifiedName</code> stores the name of the XML node with the
	 * namespace qualifier prefix included.
	 */
	protected String qualifiedName;

	/**
	 * <code>namespace</code> carries the namespace qualifier prefix and URI
	 */
	protected Namespace namespace;
	private int hashCode;

	public NodeName(String localName)
	{
		name = localName==null ? "" : localName;
		namespace = new Namespace("","");
	}

	public NodeName(String localName, Namespace namespace)
	{
		name = localName==null ? "" : localName;
		this.namespace = namespace==null ? new Namespace("","") : namespace;
	}

	public NodeName(String xmlNodeName, String uri)
	{
		String prefix = "";
		qualifiedName = (xmlNodeName==null ? "" : xmlNodeName);
		int index = qualifiedName.indexOf(':');
		if (index != -1)
		{
			prefix = qualifiedName.substring(0,index);
			name = qualifiedName.substring(index+1,qualifiedName.length());
		}
		else
			name = qualifiedName;
		namespace = new Namespace(prefix, uri);
	}

	public NodeName(String localName, String prefix, String uri)
	{
		name = localName==null ? "" : localName;
		namespace = new Namespace(prefix, uri);
		getQualifiedName();
	}

	/**
	 * Returns the local name for this node.  The local name is its unqualified
	 * name (without a namespace prefix attached).
	 */
	public String getLocalName()
	{ return name; }

	/**
	 * Sets the local name for this node.  The local name is its unqualified
	 * name (without a namespace prefix attached).
	 */
	public void setLocalName(String name)
	{
		// Store the new local name
		this.name = name;
		hashCode = 0;

		// Generate the qualified name... if the prefix is not blank
		// then include it as a prefix on the qualified name (separate
		// prefix from local name with a colon per the XML spec).
		String prefix = namespace.getPrefix();
		if (!StringUtil.isNullEmptyOrBlank(prefix))
			qualifiedName = prefix + ":" + name;
		else
			qualifiedName = name;
	}

	/**
	 * Returns the namespace qualifier prefix which is assigned to this
	 * node's namespace URI.
	 */
	public String getPrefix()
	{ return namespace.getPrefix(); }

	/**
	 * Sets the namespace qualifier prefix which is assigned to this
	 * node's namespace URI.
	 */
	public void setPrefix(String prefix)
	{ namespace.setPrefix(prefix); qualifiedName = null; hashCode = 0; }

	/**
	 * Returns the namespace URI for this node.
	 */
	public String getURI()
	{ return namespace.getURI(); }

	/**
	 * Sets the namespace URI for this node.
	 */
	public void setURI(String uri)
	{ namespace.setURI(uri); hashCode = 0; }

	/**
	 * Returns the qualified name of the node.  The qualified name includes the
	 * namespace qualifier prefix separated from the local name with a colon
	 * (if there is a prefix, otherwise just the local name is returned).
	 */
	public String getQualifiedName()
	{
		// Generate the qualified name if it is currently null.... if the
		// prefix is not blank then include it as a prefix on the qualified
		// name (separate prefix from local name with a colon for XML).
		if (qualifiedName == null)
		{
			String prefix = namespace.getPrefix();
			if (prefix != null && prefix.length() > 0)
				qualifiedName = prefix + ":" + name;
			else
				qualifiedName = name;
		}
		return qualifiedName;
	}

	/**
	 * Returns the namespace container for this node.  The namespace container
	 * contains the namespace qualifier prefix and URI.
	 */
	public Namespace getNamespace()
	{ return namespace; }


	/*
	 * Make the hash code the ex-OR of the hash codes of the qualified name
	 * and the URI.  If it ever winds up returning a 0, just hardcode 0xbabe
	 * so that it can be checked again (0 <=> not cached yet).
	 */
	public int hashCode()
	{
		if (hashCode == 0)
		{
			hashCode = getQualifiedName().hashCode() ^ getURI().hashCode();
			if (hashCode == 0)
				hashCode = 0x0000babe;
		}
		return hashCode;
	}

	/*
	 * Equality if identical or if the hash codes matches and the qualified
	 * name and the namespace URI match
	 */
	public boolean equals(Object object)
	{
		boolean isEqual = false;

		if (object == this)
			isEqual = true;
		else if (object instanceof NodeName)
		{
			NodeName node = (NodeName) object;
			if (hashCode() == node.hashCode())
				isEqual = getQualifiedName().equals(node.getQualifiedName()) && getURI().equals(node.getURI());
		}

		return isEqual;
	}
}
