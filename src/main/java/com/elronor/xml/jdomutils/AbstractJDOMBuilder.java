package com.elronor.xml.jdomutils;

import com.elronor.crossworks.util.Encryption;
import com.elronor.util.StringConstant;

import java.util.Iterator;
import java.util.List;

import org.jdom.Element;
import org.jdom.Namespace;

/**
 * Base for building JDOM trees. Every creation and addChild overload funnels into
 * createElement(String, Namespace), so overriding that one method changes the element class
 * everywhere.
 */
public abstract class AbstractJDOMBuilder
{
	private boolean encryptPasswords = false;
	private String encryptSerialNumber = null;


	public AbstractJDOMBuilder()
	{
		this(false, null);
	}
	
	public AbstractJDOMBuilder(boolean encryptPasswords, String encryptSerialNumber)
	{
		setEncryptPasswords(encryptPasswords);
		setEncryptSerialNumber(encryptSerialNumber);
	}
	
	/**
	 * Whether passwords are encrypted (this only applies to methods that add passwords).
	 * Default false.
	 */
	public boolean isEncryptPasswords()
	{
		return encryptPasswords;
	}

	public void setEncryptPasswords(boolean encryptPasswords)
	{
		this.encryptPasswords = encryptPasswords;
	}
	
	/**
	 * The serial number used to encrypt passwords.
	 */
	public String getEncryptSerialNumber()
	{
		return encryptSerialNumber;
	}

	public void setEncryptSerialNumber(String encryptSerialNumber)
	{
		this.encryptSerialNumber = encryptSerialNumber;
	}
	
	/**
	 * Create a new element. The may be overridden by sub-classes to create
	 * variations of an element class.
	 * (Parameters are same as JDOM.Element constructor)
	 */
	protected Element createElement(StringConstant name)
	{
		return createElement(name.getValue());
	}
	protected Element createElement(String name)
	{
		return createElement(name, null);
	}
	protected Element createElement(StringConstant name, Namespace ns)
	{
		return createElement(name.getValue(), ns);
	}
	protected Element createElement(String name, Namespace ns)
	{
		return new Element(name, ns);
	}
	
	/**
	 * This adds a child element. If the child is null, nothing is added and
	 * null is returned.
	 */
	protected Element addChild(Element parent, Element child)
	{
		// A null child leaves the parent unchanged and returns null, so callers can pass optional
		// children without checking.
		if(child != null)
		{
			parent.addContent(child);
			return child;
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * This adds a child element. (Same as creating a simple element and adding
	 * it to the parent.)
	 */
	protected Element addChild(Element parent, StringConstant name, String content, Namespace ns)
	{
		return addChild(parent, name.getValue(), content, ns);
	}
	protected Element addChild(Element parent, String name, String content, Namespace ns)
	{
		if(content == null)
		{
			// Null content gives an empty element rather than no element.
			content = "";
		}

		Element child = createElement(name, ns);
		child.setText(content);

		return addChild(parent, child);
	}
	
	/**
	 * This adds a child element. (Same as creating a simple element and adding
	 * it to the parent.)
	 */
	protected Element addChild(Element parent, StringConstant name, int value, Namespace ns)
	{
		return addChild(parent, name.getValue(), value, ns);
	}
	protected Element addChild(Element parent, String name, int value, Namespace ns)
	{
		// For example, -5 is written as "-5".
		String content = Integer.toString(value);
		return addChild(parent, name, content, ns);
	}

	/**
	 * This adds a child element. (Same as creating a simple element and adding
	 * it to the parent.)
	 */
	protected Element addChild(Element parent, StringConstant name, boolean value, Namespace ns)
	{
		return addChild(parent, name.getValue(), value, ns);
	}
	protected Element addChild(Element parent, String name, boolean value, Namespace ns)
	{
		// Written as "true" or "false".
		String content = Boolean.valueOf(value).toString();
		return addChild(parent, name, content, ns);
	}

	/**
	 * This adds a password as a child element. If the encrypt flag is set and
	 * an encryption key has been set, the password will be encrypted. If no
	 * password is given, an empty string ("") is set as the value of the new
	 * element. An additional attribute, "encrypted", is set to the value of
	 * the encrypt flag.
	 */
	protected Element addPassword(Element parent, StringConstant name, String password, Namespace ns)
	{
		return addPassword(parent, name.getValue(), password, ns);
	}
	protected Element addPassword(Element parent, String name, String password, Namespace ns)
	{
		if(password == null)
		{
			password = "";
		}

		// Encryption needs both the flag and a serial number. With the flag set but no serial
		// number, the password text is stored as given.
		if(encryptPasswords && encryptSerialNumber != null)
		{
			password = Encryption.getInstance().encrypt(encryptSerialNumber, password);
		}

		Element child = createElement(name, ns);
		child.setText(password);
		child.setAttribute("encrypted", Boolean.valueOf(encryptPasswords).toString());

		return addChild(parent, child);
	}

	/**
	 * Add a list of children to a particular parent element.
	 */
	protected void addChildren(Element parent, List children)
	{
		if(children != null)
		{
			Iterator iter = children.iterator();
			while(iter.hasNext())
			{
				Object obj = iter.next();
				// Each entry must be an Element or this throws ClassCastException. Null entries
				// are skipped by addChild.
				addChild(parent, (Element)obj);
			}
		}
	}
}
