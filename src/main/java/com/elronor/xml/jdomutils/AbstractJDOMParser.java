/*
 * Reads values out of JDOM element trees: looks up children by name and optional namespace, and
 * turns a child's text into a string, int, boolean or password, giving "", 0 or false when the
 * child is missing. A null namespace is replaced by the no-namespace before lookup, so callers may
 * pass null. The serial number field is state consulted only by getPassword, which decrypts text
 * marked encrypted="true" when the number is set.
 */
package com.elronor.xml.jdomutils;

import com.elronor.crossworks.util.Encryption;
import com.elronor.util.StringConstant;

import java.util.LinkedList;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.Namespace;

public class AbstractJDOMParser
{
	private String encryptSerialNumber = null;

	
	public AbstractJDOMParser()
	{
		this(null);
	}
	
	public AbstractJDOMParser(String encryptSerialNumber)
	{
		setEncryptSerialNumber(encryptSerialNumber);
	}
	
	/**
	 * When set, this is used to decrypt passwords (if needed).
	 */
	public String getEncryptSerialNumber()
	{
		return encryptSerialNumber;
	}

	public void setEncryptSerialNumber(String encryptSerialNumber)
	{
		this.encryptSerialNumber = encryptSerialNumber;
	}
	
	protected Element getChild(Element parent, StringConstant name)
	{
		return getChild(parent, name.getValue());
	}

	protected Element getChild(Element parent, String name)
	{
		return parent.getChild(name);
	}

	protected Element getChild(Element parent,StringConstant name,Namespace ns)
	{
		return getChild(parent, name.getValue(), ns);
	}

	protected Element getChild(Element parent, String name, Namespace ns)
	{
		// A null namespace becomes the no-namespace, so a null argument matches only children
		// without a namespace rather than being passed on to JDOM.
		if(ns == null)
		{
			ns = Namespace.NO_NAMESPACE;
		}
		return parent.getChild(name, ns);
	}

	protected List getChildren(Element parent, StringConstant name)
	{
		return getChildren(parent, name.getValue());
	}

	protected List getChildren(Element parent, String name)
	{
	    return parent.getChildren(name);
	}

	protected List getChildren(Element parent, StringConstant name, Namespace ns)
	{
		return getChildren(parent, name.getValue(), ns);
	}

	protected List getChildren(Element parent, String name, Namespace ns)
	{
		if(ns == null)
		{
			ns = Namespace.NO_NAMESPACE;
		}

		List list = parent.getChildren(name, ns);
		// Guards against a null list so callers can always iterate the result.
		if(list == null)
		{
			list = new LinkedList();
		}

		return list;
	}

	protected String getElementContent(Element parent, StringConstant name, Namespace ns)
	{
		Element child = getChild(parent, name.getValue(), ns);
		if(child != null)
		{
			return child.getText();
		}
		else
		{
			return "";
		}
	}

	protected int getElementContentAsInt(Element parent, StringConstant name, Namespace ns)
	{
		Element child = getChild(parent, name.getValue(), ns);
		if(child != null)
		{
			try
			{
				// Text "12" gives 12; text that does not parse, such as "" or "1.5", falls through
				// to 0, the same value returned for a missing child.
				return Integer.parseInt(child.getText());
			}
			catch(NumberFormatException ex) { }
		}

		return 0;
	}

	protected boolean getElementContentAsBoolean(Element parent, StringConstant name, Namespace ns)
	{
		Element child = getChild(parent, name.getValue(), ns);
		if(child != null)
		{
			// Boolean.valueOf is true only for "true" ignoring case, so "yes" or "1" give false.
			return Boolean.valueOf(child.getText());
		}

		return false;
	}

	/**
	 * If an "encrypted" attribute is present and true, this method looks for an
	 * encryptSerialNumber. If present, it will be used to decrypt the
	 * password. Otherwise, the password will be used as-is. If no matching
	 * element is found, an empty string ("") is returned.
	 */
	protected String getPassword(Element parent, StringConstant name, Namespace ns)
	{
		return getPassword(parent, name.getValue(), ns);
	}

	protected String getPassword(Element parent, String name, Namespace ns)
	{
		Element child = getChild(parent, name, ns);
		if(child != null)
		{
			String password = child.getText();

			Attribute att = child.getAttribute("encrypted");
			if(att != null)
			{
				// Any attribute value other than "true" (case ignored) leaves the stored text
				// unchanged.
				boolean bEncrypted = Boolean.valueOf(att.getValue()).booleanValue();
				if(bEncrypted && encryptSerialNumber != null)
				{
					password = Encryption.getInstance().decrypt(encryptSerialNumber, password);
				}
			}

			return password;
		}
		else
		{
			return "";
		}
	}
}
